/*
 * Loads one collection, video or purchase by id, publishes it as LiveData and builds the matching
 * details adapter for it. The init block starts the first load without requesting an adapter page,
 * while later refresh calls request one by default. Each load posts LOADING to networkState, then
 * either LOADED or an error. All subscriptions sit in one CompositeDisposable, which onCleared
 * releases together with the current adapter. toggleMyList works on whatever item was last loaded,
 * and the private constructor leaves Factory as the only way to create an instance.
 */
package tv.vhx.tv.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.addToContainer
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.adapter.TvVideoDetailAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.getProductApiClient

class TvItemDetailsViewModel private constructor(
    private val itemClass: KClass<*>,
    private val itemId: Long,
    private val parentCollectionId: Long?,
    private val presenterSelector: ItemDetailsPresenterSelector
) : ViewModel() {

    companion object {
        /**
         * Applied as a timeout on the item request, so a slower response ends in the error state
         * instead of waiting.
         */
        private const val ERROR_DELAY_MILLISECONDS = 8000L
    }

    private val disposables = CompositeDisposable()
    val item = MutableLiveData<Item>()
    val adapter = MutableLiveData<TvItemDetailsAdapter>()
    val networkState = MutableLiveData<NetworkState>()

    init {
        // Passing false builds the adapter without fetching its first page or posting that extra
        // LOADING.
        refresh(false)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
        // The adapter holds its own resources, which the CompositeDisposable does not cover.
        adapter.value?.dispose()
    }

    /**
     * Purchases and collections share the collection adapter, and any other item type throws. With
     * fetchPage true the first page is requested and LOADING is posted, although refresh posts
     * LOADED straight afterwards.
     */
    private fun createItemAdapter(item: Item, fetchPage: Boolean = true): TvItemDetailsAdapter {
        val result: TvItemDetailsAdapter = when (item) {
            is Purchase, is Collection -> TvCollectionDetailAdapter(item, presenterSelector)
            is Video -> TvVideoDetailAdapter(item, presenterSelector)
            else -> throw Exception("No adapter found for ${item.javaClass.name} class")
        }
        if (fetchPage) {
            result.fetchNextPage()
            networkState.postValue(NetworkState.LOADING)
        }
        return result
    }

    /**
     * itemClass picks the request: collection and video are fetched with forceUpdate = true,
     * purchases through their own client, and any other class throws before subscribing.
     */
    fun refresh(immediatelyFetchPage: Boolean = true) {
        val startTime = System.currentTimeMillis()
        val observable = when (itemClass) {
            Collection::class -> getProductApiClient().collection(itemId)
                .get(forceUpdate = true)
            Video::class -> VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(itemId)
                .get(forceUpdate = true)
            Purchase::class -> VimeoOTTApiClient.PurchaseApiClient.getPurchase(itemId)
            else -> throw Exception("${itemClass.java.name} class not supported by this ViewModel")
        }.timeout(ERROR_DELAY_MILLISECONDS, TimeUnit.MILLISECONDS)
            .doOnSubscribe {
                networkState.postValue(NetworkState.LOADING)
            }
        // On success the previous adapter is disposed before its replacement is posted. On error
        // only networkState changes, so item and adapter keep their last values.
        observable.subscribeBy(
            onSuccess = {
                item.postValue(it)
                adapter.value?.dispose()
                adapter.postValue(createItemAdapter(it, immediatelyFetchPage))
                networkState.postValue(NetworkState.LOADED)
            },
            onError = {
                networkState.postValue(NetworkState.error(it.message, it))
            }
        ).addToContainer(disposables)
    }

    /**
     * Returns null and does nothing if no item has loaded yet. Video items report VIDEO_DETAIL,
     * and collections and purchases report COLLECTION_DETAIL.
     */
    fun toggleMyList() = item.value?.let {
        val screen = when(itemClass) {
            Video::class -> Screen.VIDEO_DETAIL
            else -> Screen.COLLECTION_DETAIL
        }
        (if (getProductApiClient().myListManager.isOnMyList(it)) {
            getProductApiClient().myListManager
                .removeFromWatchlist(it, parentCollectionId, screen)
        } else {
            getProductApiClient().myListManager
                .addToWatchlist(it, parentCollectionId, screen)
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {
                    // refresh the my list action state
                    adapter.value?.detailsOverviewRow?.setupAction(ItemDetailsOverviewRow.ACTION_TOGGLE_MY_LIST, true)
                },
                onError = {
                    item.value?.id?.let { id ->
                        if (getProductApiClient().myListManager.isOnMyList(id)) {
                            VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                        } else {
                            VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                        }
                    }
                })
            .addToContainer(disposables)
    }

    /**
     * Ignores modelClass and always builds this ViewModel, so the unchecked cast only holds when
     * it is requested as a TvItemDetailsViewModel.
     */
    class Factory(
        private val itemClass: KClass<*>,
        private val itemId: Long,
        private val parentCollectionId: Long?,
        private val presenterSelector: ItemDetailsPresenterSelector
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TvItemDetailsViewModel(itemClass, itemId, parentCollectionId, presenterSelector) as T
        }
    }

    class GeoBlockedContentException : Exception()
}
