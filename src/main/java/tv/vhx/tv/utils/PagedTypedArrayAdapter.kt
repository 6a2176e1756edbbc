/*
 * Feeds a leanback item list with pages fetched one at a time from a caller-supplied data source,
 * and can show placeholder items until the first page arrives. fetchNextPage requests page
 * currentPage + 1 on the io scheduler and retries failures for up to 20 seconds. Back on the main
 * thread, it replaces the list with the first page or appends later pages, updates totalItems and
 * reports progress through networkState. The fetching flag stops overlapping requests, and refresh
 * disposes the current request, resets the paging state and starts again from page 1.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.NetworkState
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

abstract class PagedTypedArrayAdapter<T> : TypedArrayAdapter<T> {

    var pageSize: Int = 0
    @set:JvmName("totalItems")
    var totalItems = -1

    val networkState = MutableLiveData<NetworkState>()
    @set:JvmName("dataSource")
    lateinit var dataSource: (pageNumber: Int) -> Single<out ItemListPage<out T>>
    var disposable: Disposable? = null
    var currentPage = 0
        private set

    private var usePlaceholder: Boolean = false

    private val fetching = AtomicBoolean(false)
    val isFetching: Boolean
        get() = fetching.get()

    constructor(usePlaceholder: Boolean, pageSize: Int, presenterSelector: PresenterSelector) : super(presenterSelector) {
        this.pageSize = pageSize
        this.usePlaceholder = usePlaceholder

    }

    constructor(usePlaceholder: Boolean, pageSize: Int, presenter: Presenter?) : super(presenter) {
        this.pageSize = pageSize
        this.usePlaceholder = usePlaceholder
    }

    abstract fun getPlaceHolder(): T

    fun setTotalItems(total: Int) { totalItems = total }

    fun setDataSource(source: (pageNumber: Int) -> Single<out ItemListPage<out T>>) { dataSource = source }

    /**
     * While placeholders are enabled and the list is empty, size reports how many placeholders to
     * show. With pageSize 10, a totalItems of -1 or 25 gives 10, 4 gives 4, and the 0 set by
     * refresh gives 0.
     */
    override fun size(): Int {
        if (usePlaceholder && super.size() == 0) {
            return if (totalItems < 0 || pageSize < totalItems) {
                pageSize
            } else {
                totalItems
            }
        }
        return super.size()
    }

    override operator fun get(index: Int): T {
        if (usePlaceholder && super.size() == 0) {
            return getPlaceHolder()
        }
        return super.get(index)
    }

    protected fun setItemsInternal(itemList: List<T>, callback: DiffCallback<T>) {
        // Marking page 1 as loaded makes the next fetchNextPage request page 2.
        currentPage = 1
        super.setItems(itemList, callback)
    }

    open fun dispose() {
        disposable?.dispose()
    }

    /**
     * While totalItems is still -1 this is false, so the first page is fetched through the
     * currentPage == 0 case instead.
     */
    open fun hasNextPage() = size() < totalItems

    fun fetchNextPage() {
        if (!isFetching && (currentPage == 0 || hasNextPage())) {
            fetching.set(true)
            val startTime = System.currentTimeMillis()
            // Each attempt is cut off after 20 seconds. A failed attempt is subscribed again only
            // while less than 20 seconds have passed since startTime, so the whole fetch gives up
            // after about that window.
            disposable = dataSource(currentPage + 1)
                .doOnDispose { fetching.set(false) }
                .doOnSubscribe { networkState.postValue(NetworkState.LOADING) }
                .map { it }
                .timeout(RETRY_WINDOW_MILLIS, TimeUnit.MILLISECONDS)
                // Keep retrying while still inside the retry window
                .retry(Predicate<Throwable> { System.currentTimeMillis() - startTime < RETRY_WINDOW_MILLIS })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        fetching.set(false)
                        networkState.postValue(NetworkState.error(it.message))
                    },
                    onSuccess = {
                        if (it.total > 0) {
                            totalItems = it.total
                        }
                        fetching.set(false)
                        if (it.count > 0) {
                            // An empty page leaves currentPage unchanged and appends nothing, so
                            // the same page number is requested next time.
                            currentPage += 1
                        }
                        if (it.count > 0 && currentPage == 1) {
                            setItems(it.items, null)
                        } else {
                            addAll(size(), it.items)
                        }
                        networkState.postValue(NetworkState.LOADED)
                    }
                )
        }
    }

    open fun refresh() {
        // Disposing an active request runs doOnDispose, which clears the fetching flag so that the
        // fetchNextPage call below is not skipped.
        disposable?.dispose()
        currentPage = 0
        totalItems = 0
        clear()
        fetchNextPage()
    }

    companion object {
        private const val RETRY_WINDOW_MILLIS = 20_000L
    }
}
