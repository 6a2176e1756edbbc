/*
 * Exposes the watchlist as a paged LiveData list and drives its reloads. refresh and loadFirstPage
 * share one isLoading flag and one disposable, so a call made while another runs is ignored and
 * each new call cancels the previous subscription. Each posts LOADING, then LOADED or an error on
 * networkState, and on success invalidates the data sources so the paged list is rebuilt.
 */
package tv.vhx.lists.mylist

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import androidx.paging.LivePagedListBuilder
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import tv.vhx.api.ApiServices
import tv.vhx.lists.Listable
import tv.vhx.lists.UserListViewModel
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient

class MyListViewModel : UserListViewModel() {

    private val dataSourceFactory = MyListDataSource.Factory(networkState)
    var disposable: Disposable? = null
    /**
     * Set before a request starts and cleared in both the success and error handlers.
     */
    private var isLoading = AtomicBoolean(false)

    val items: LiveData<PagedList<Listable>> = LivePagedListBuilder(dataSourceFactory, ApiServices.WATCHLIST_PAGE_SIZE).build()

    /**
     * Releases the pending request and the factory's sources before the base cleanup.
     */
    override fun onCleared() {
        disposable?.dispose()
        dataSourceFactory.dispose()
        super.onCleared()
    }

    fun refresh() {
        if (isLoading.get()) return
        isLoading.set(true)
        disposable?.dispose()
        // Goes through refreshMyList, which clears stored items and refetches page 1, unlike
        // loadFirstPage's direct API call.
        disposable = productApiClient.myListManager.refreshMyList()
                .doOnSubscribe {
                    networkState.postValue(NetworkState.LOADING)
                }
                .subscribeBy(
                        onSuccess = {
                            isLoading.set(false)
                            networkState.postValue(NetworkState.LOADED)
                            dataSourceFactory.invalidateSources()
                        },
                        onError = {
                            isLoading.set(false)
                            networkState.postValue(NetworkState.error(it.message))
                        }
                )

    }

    fun loadFirstPage() {
        if (isLoading.get()) return
        isLoading.set(true)
        disposable?.dispose()
        // Sources are invalidated before the request and again after it succeeds.
        dataSourceFactory.invalidateSources()
        disposable = productApiClient.productRemoteAPIClient.getWatchlist(page = 1)
                .doOnSubscribe {
                    networkState.postValue(NetworkState.LOADING)
                }
                .subscribeBy(
                        onSuccess = { items ->
                            networkState.postValue(NetworkState.LOADED)
                            isLoading.set(false)
                            // Make sure we are invalidating the cache only if there are changes between the local and the network
                            synchronized(productApiClient.myListManager.cache) {
                                // Compares the network page with at most one page of the cache by
                                // element equality; with 45 cached and a page size of 20, entries
                                // 0 to 19 are compared.
                                val cached = productApiClient.myListManager.cache.subList(0, min(productApiClient.myListManager.cache.size, ApiServices.WATCHLIST_PAGE_SIZE))
                                if (items.items != cached) {
                                    // Any difference replaces the whole cache, later pages
                                    // included, with page 1; clearCache locks the same monitor
                                    // again, which reentrant synchronized allows.
                                    productApiClient.myListManager.clearCache()
                                    productApiClient.myListManager.cache.addAll(items.items)
                                }
                            }
                            dataSourceFactory.invalidateSources()
                        },
                        onError = {
                            isLoading.set(false)
                            networkState.postValue(NetworkState.error(it.message))
                        }
                )
    }

    /**
     * Forces the paged list to reload without a network request.
     */
    fun invalidateDataSources() = dataSourceFactory.invalidateSources()
}
