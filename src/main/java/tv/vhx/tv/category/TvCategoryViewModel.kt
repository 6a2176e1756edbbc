/*
 * Loads one category for the TV grid and exposes it through LiveData. loadItem picks a source
 * Single by the purchase flag or the item id, resolves it to a Collection, then builds an
 * ItemArrayAdapter to page its items. The adapter's network state is relayed into networkState by
 * a forever observer, which is detached from the old adapter on each reload and in onCleared.
 * refresh and fetchNextPage only drive paging once an adapter exists.
 */
package tv.vhx.tv.category

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.room.EmptyResultSetException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.extension.addToContainer
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.watching.ResumeManager

class TvCategoryViewModel : ViewModel() {
    private val disposables = CompositeDisposable()

    val item = MutableLiveData<Item>()
    val networkState = MutableLiveData<NetworkState>()

    val gridAdapter = MutableLiveData<ItemArrayAdapter>()
    /**
     * Relays each adapter state change into networkState, so observers of this view model see
     * paging progress and errors from whichever adapter is current.
     */
    private val gridAdapterNetworkObserver = Observer<NetworkState> {
        networkState.postValue(it)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
        // Observers added with observeForever are not bound to a lifecycle, so without this the
        // current adapter would keep calling into a cleared view model.
        gridAdapter.value?.networkState?.removeObserver(gridAdapterNetworkObserver)
    }

    // Special item ids: -2 = watchlist, -1 = continue watching, -3 = purchases
    fun loadItem(itemId: Long, isPurchase: Boolean) {
        // For the watchlist and resume ids only the first page is fetched here, to read its total;
        // it is wrapped in a Collection carrying the passed id and a localized name.
        val itemSingle: Single<Collection> =
            when {
                isPurchase -> PurchaseManager.getPurchasesCollection().map { it.collection }
                itemId == MyListManager.MY_LIST_COLLECTION_FAKE_ID -> productApiClient.productRemoteAPIClient.getWatchlist(
                    VimeoOTTApiClient.settings.collectionsPageSize
                ).map {
                    Collection(
                        id = itemId,
                        name = VHXApplication.getString(R.string.general_section_my_list_text),
                        itemsCount = it.total
                    )
                }
                itemId == ResumeManager.RESUME_COLLECTION_FAKE_ID -> productApiClient.productRemoteAPIClient.getResume(VimeoOTTApiClient.settings.collectionsPageSize).map {
                    Collection(
                        id = itemId,
                        name = VHXApplication.getString(R.string.general_section_resume_watching_text),
                        itemsCount = it.total
                    )
                }
                else -> productApiClient.collection(itemId).get()
            }

        // Work runs on the io scheduler and results arrive on the main thread. On success the
        // previous adapter is detached and disposed before its replacement is built, so only one
        // adapter feeds networkState.
        itemSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    item.postValue(it)
                    gridAdapter.value?.let { old -> old.networkState.removeObserver(gridAdapterNetworkObserver); old.dispose() }

                    val adapter = ItemArrayAdapter(it, false, CardPresenter(), VimeoOTTApiClient.settings.collectionsPageSize)
                    when (itemId) {
                        // The data source is chosen by itemId, not by isPurchase; an id outside
                        // these three cases gets no data source set here.
                        MyListManager.MY_LIST_COLLECTION_FAKE_ID -> {
                            adapter.setDataSource { page ->
                                productApiClient.productRemoteAPIClient.getWatchlist(
                                    VimeoOTTApiClient.settings.collectionsPageSize,
                                    page
                                )
                            }
                        }
                        ResumeManager.RESUME_COLLECTION_FAKE_ID -> {
                            adapter.setDataSource { page ->
                                productApiClient.productRemoteAPIClient.getResume(
                                    VimeoOTTApiClient.settings.collectionsPageSize,
                                    page
                                )
                            }
                        }
                        // This lambda ignores its page argument and maps the purchases collection
                        // to its items on every call.
                        PurchaseManager.PURCHASE_COLLECTION_FAKE_ID -> adapter.setDataSource { PurchaseManager.getPurchasesCollection().map { it.items } }
                    }
                    adapter.networkState.observeForever(gridAdapterNetworkObserver)
                    adapter.fetchNextPage()

                    gridAdapter.postValue(adapter)
                    networkState.postValue(NetworkState.LOADED)
                },
                onError = {
                    if (it is EmptyResultSetException) {
                        // An EmptyResultSetException ends loading as LOADED rather than as an
                        // error, with no item or adapter posted.
                        networkState.postValue(NetworkState.LOADED)
                    } else {
                        networkState.postValue(NetworkState.error(it.message))
                    }
                }
            )
            .addToContainer(disposables)
    }

    /**
     * Before the first successful load item is null, so a full load runs; afterwards refresh only
     * asks the existing adapter for its next page.
     */
    fun refresh(itemId: Long, isPurchase: Boolean) {
        if (item.value == null) {
            loadItem(itemId, isPurchase)
        } else {
            gridAdapter.value?.fetchNextPage()
        }
    }

    fun fetchNextPage() {
        gridAdapter.value?.fetchNextPage()
    }
}
