/*
 * Feeds the paging library My List items: the first page comes straight from the shared My List
 * cache, and later pages are fetched by page number. The factory remembers the newest source so
 * callers can cancel its request or invalidate it to rebuild the list. Every load reports progress
 * through the networkState LiveData shared with the factory's owner.
 */
package tv.vhx.lists.mylist

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServices
import tv.vhx.extension.debugLog
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient

class MyListDataSource private constructor(private val networkState: MutableLiveData<NetworkState>)
    : PageKeyedDataSource<Int, Listable>() {

    class Factory(val networkState: MutableLiveData<NetworkState>) : DataSource.Factory<Int, Listable>() {
        /**
         * Set with postValue, so dispose and invalidateSources reach a new source only after the
         * post lands on the main thread; before that they act on an earlier source or on none.
         */
        private val lastSource = MutableLiveData<MyListDataSource>()

        fun dispose() {
            lastSource.value?.dispose()
        }

        fun invalidateSources() {
            lastSource.value?.invalidate()
        }

        override fun create(): DataSource<Int, Listable> = MyListDataSource(networkState).also { lastSource.postValue(it) }
    }

    /**
     * Request of the latest loadAfter call, which invalidate and dispose cancel.
     */
    private var disposable: Disposable? = null

    private val cache get() = productApiClient.myListManager.cache

    /**
     * Cancels the pending page request before the source is invalidated.
     */
    override fun invalidate() {
        disposable?.dispose()
        super.invalidate()
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Listable>) {
        if (!VHXApplication.preferences.isLoggedIn) {
            callback.onResult(listOf(Listable.EmptyState), null, null)
            return
        }
        // An empty cache yields the empty-state row only once a load has completed. Otherwise the
        // cache is emitted as it stands, even with no items, and with no next page.
        if (cache.isEmpty() && networkState.value == NetworkState.LOADED) {
            callback.onResult(listOf(Listable.EmptyState), null, null)
        } else {
            networkState.postValue(NetworkState.LOADING)

            // For example, 499 cached gives null (no more pages), 500 gives page 2, and 1200 gives
            // null (the last page was partial).
            val nextPage = if (cache.size >= ApiServices.WATCHLIST_PAGE_SIZE && cache.size % ApiServices.WATCHLIST_PAGE_SIZE == 0) {
                (cache.size / ApiServices.WATCHLIST_PAGE_SIZE) + 1
            } else {
                null
            }

            // Mapped while holding the cache's monitor, so it excludes other code that
            // synchronizes on the same cache.
            callback.onResult(synchronized(cache) { cache.map { Listable.Item(it) } }, null, nextPage)

            networkState.postValue(NetworkState.LOADED)
        }
    }

    /**
     * For example, page key 3 with 1000 items cached when the response arrives gives index 2, so
     * no next page is offered; with 1500 cached the index is 3 and page 4 is offered.
     */
    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
        // A failed fetch is logged and reported through networkState. The next page is offered
        // only while key equals cache.size / 500.
        disposable = loadItems(params.key)
                .subscribeBy(onError = {
                    debugLog("Error on loadAfter(page:${params.key})", it)
                }, onSuccess = {
                    val index = cache.size / ApiServices.WATCHLIST_PAGE_SIZE
                    val nextPage = if (params.key == index) params.key + 1 else null

                    callback.onResult(it.items.map { item -> Listable.Item(item) }, nextPage)
                })
    }

    /**
     * loadInitial always passes null as the previous key, so there are no earlier pages to load.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
        // no-op
    }

    /**
     * Each subscription, success and failure of the fetch posts the matching network state.
     */
    private fun loadItems(page: Int) = productApiClient.myListManager
            .fetchMyListItems(page = page)
            .doOnSubscribe { networkState.postValue(NetworkState.LOADING) }
            .doOnSuccess { networkState.postValue(NetworkState.LOADED) }
            .doOnError { networkState.postValue(NetworkState.error(it.message)) }

    private fun dispose() {
        disposable?.dispose()
    }
}
