/*
 * Loads items page by page from a supplied function that maps a page number to one request, and
 * reports progress through a shared network-state LiveData. Paging calls loadInitial, then
 * loadAfter with each next key. Each request posts LOADING on subscribe, then LOADED on success or
 * disposal, or an error state on failure. Live requests sit in one CompositeDisposable that
 * invalidate and dispose clear, and the nested Factory builds a fresh source each time paging asks
 * for one.
 */
package tv.vhx.video.metadata

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.NetworkState

class MetadataSearchDataSource private constructor(
    val dataSource: (Int) -> Single<ItemListPage<Item>>,
    val networkState: MutableLiveData<NetworkState>
) : PageKeyedDataSource<Int, Item>() {

    companion object {
        /**
         * Page size the view model passes to the paged list builder.
         */
        const val PAGE_SIZE = 50
    }

    /**
     * Holds every in-flight request so that invalidate or dispose can cancel it.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun invalidate() {
        // Pending requests are cleared first, so a source being replaced stops posting network
        // state.
        compositeDisposable.clear()
        super.invalidate()
    }

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, Item>
    ) {
        // Always requests page 1 and ignores params. The next key is 2 only when the response has
        // a next link href, so a single-page result ends paging.
        dataSource.invoke(1)
            .doOnDispose(doOnDispose)
            .doOnSubscribe(doOnSubscribe)
            .subscribeBy(
                onError = {
                    networkState.postValue(NetworkState.error("Error loading initial page"))
                },
                onSuccess = { page ->
                    val next = page.links?.next?.href?.let { 2 }
                    callback.onResult(page.items, null, next)
                    networkState.postValue(NetworkState.LOADED)
                }
            )
            .addTo(compositeDisposable)
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Item>) {
        dataSource.invoke(params.key)
            .doOnDispose(doOnDispose)
            .doOnSubscribe(doOnSubscribe)
            .retry(3)
            .subscribeBy(
                onError = {
                    networkState.postValue(NetworkState.error("Error loading page: ${params.key}"))
                },
                onSuccess = { page ->
                    val next = page.links?.next?.href?.let { params.key + 1 }
                    callback.onResult(page.items, next)
                    networkState.postValue(NetworkState.LOADED)
                }
            )
            .addTo(compositeDisposable)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Item>) {
        // Pages are only loaded forward
    }

    private val doOnDispose = {
        networkState.postValue(NetworkState.LOADED)
    }

    private val doOnSubscribe = { _: Disposable ->
        networkState.postValue(NetworkState.LOADING)
    }

    fun dispose() {
        compositeDisposable.clear()
    }

    class Factory constructor(
        private val dataSource: (Int) -> Single<ItemListPage<Item>>,
        private val networkState: MutableLiveData<NetworkState>
    ) : DataSource.Factory<Int, Item>() {

        /**
         * Set again on every create, so the view model reaches the newest source for refresh and
         * dispose.
         */
        val sourceLiveData = MutableLiveData<MetadataSearchDataSource>()
        private lateinit var latestSource: MetadataSearchDataSource

        override fun create(): DataSource<Int, Item> {
            latestSource = MetadataSearchDataSource(dataSource, networkState)
            sourceLiveData.postValue(latestSource)
            return latestSource
        }
    }
}
