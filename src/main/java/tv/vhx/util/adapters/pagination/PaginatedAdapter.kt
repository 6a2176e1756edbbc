/*
 * Loads a list page by page for a RecyclerView. Attaching the adapter resets it and requests page
 * 1, and a scroll listener asks for the next page when the user nears the end while totalItems
 * exceeds the loaded count. Requests wait in a TreeSet ordered by page number and run one at a
 * time: consumeRequest starts the lowest pending page on a new thread through the subclass's
 * executePageRequest, which must answer by calling success or failed on the request. Results are
 * applied by posting to the RecyclerView, added to items and reported through notifyPageUpdate.
 * Each result sets state back to Idle and starts the next queued request.
 */
package tv.vhx.util.adapters.pagination

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.TreeSet

abstract class PaginatedAdapter<X, T : RecyclerView.ViewHolder>(
) : RecyclerView.Adapter<T>() {

    /**
     * Number of the last page loaded successfully; 0 means none, so the first fetch asks for page
     * 1.
     */
    private var currentPage = 0

    abstract var totalItems: Int

    private var targetRecyclerView: RecyclerView? = null

    /**
     * Sorted by page via compareTo, so enqueuing a page that is already waiting is ignored, and
     * firstOrNull gives the lowest pending page.
     */
    private var pageRequestQueue: TreeSet<PageRequest<X>> = sortedSetOf()

    private var onItemsUpdatedListenersSet = mutableSetOf<(items: List<X>) -> Unit>()

    private var visibleThresholdOnScrollListener = VisibleThresholdOnScrollListener()

    private val mutableItems = mutableListOf<X>()

    val items: MutableList<X>
        get() = mutableItems

    var onLoadingStateChangedListener: ((State) -> Unit)? = null

    /**
     * Changes are reported by posting to the RecyclerView, so nothing is reported while detached.
     * The posted block reads state when it runs, so a listener may see a later value than the one
     * just set.
     */
    var state: State = State.Idle
        private set(value) {
            field = value
            targetRecyclerView?.post {
                onLoadingStateChangedListener?.invoke(state)
            }
        }

    /**
     * How many extra attempts a failed page gets before onRequestTimeout; with 0 the first failure
     * ends the request.
     */
    open val maxRetries = 0

    /**
     * Runs on a background thread started by consumeRequest. It must end by calling
     * request.success or request.failed, otherwise state stays Loading and no later request
     * starts.
     */
    abstract fun executePageRequest(request: PageRequest<X>)

    /**
     * How many items before the end of the loaded list the scroll listener starts loading the next
     * page.
     */
    open val visibleThreshold = 8
    fun addOnItemsUpdatedListener(onItemsUpdatedListener: (items: List<X>) -> Unit) =
        onItemsUpdatedListenersSet.add(onItemsUpdatedListener)

    fun removeOnItemsUpdatedListener(onItemsUpdatedListener: (items: List<X>) -> Unit) =
        onItemsUpdatedListenersSet.remove(onItemsUpdatedListener)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        targetRecyclerView = recyclerView
        targetRecyclerView?.addOnScrollListener(visibleThresholdOnScrollListener)
        // Each attach discards loaded items and starts again from page 1.
        reset()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        targetRecyclerView = null
        recyclerView.removeOnScrollListener(visibleThresholdOnScrollListener)
    }

    private fun dispatchItemsUpdate(
        fromPage: Int,
        items: List<X>
    ) {
        targetRecyclerView?.post {
            if (fromPage == 1) {
                updateAdapterItems(fromPage, items)

                notifyPageUpdate(fromPage, 0, items.size)
            } else {
                // Captured before appending, so the notification starts at the first new item:
                // with 20 items loaded and a 20-item page 2, this calls notifyPageUpdate(2, 20,
                // 20).
                val lastSavedItemPosition = this.items.size
                updateAdapterItems(fromPage, items)

                notifyPageUpdate(fromPage, lastSavedItemPosition, items.size)
            }
        } ?: run {
            // With no attached RecyclerView the items are stored without any notification.
            updateAdapterItems(fromPage, items)
        }
    }

    /**
     * Page 1 always arrives with startIndex 0 because it replaced the whole list.
     */
    abstract fun notifyPageUpdate(page: Int, startIndex: Int, size: Int)

    private fun updateAdapterItems(
        fromPage: Int,
        items: List<X>
    ) {
        if (fromPage == 1) {
            //Clear the items when fetching the first page
            mutableItems.clear()
        }
        mutableItems.addAll(items)
        sortItems(mutableItems)
    }

    /** Puts the loaded items in the adapter's order; they stay in page order unless overridden. */
    protected open fun sortItems(items: MutableList<X>) {}

    private fun clearAdapterItems() = targetRecyclerView?.post {
        mutableItems.clear()
    }

    //Page reset (first page request to be the first element of the list, already sorted)
    fun reset() {
        currentPage = 0
        visibleThresholdOnScrollListener.reset()
        mutableItems.clear()

        notifyDataSetChanged()

        enqueueFetchPage(currentPage + 1)
    }

    private fun enqueueFetchPage(page: Int) = synchronized(pageRequestQueue) {
        // The callback runs on whichever thread the subclass calls success or failed from.
        val pageRequest = PageRequest<X>(page, 0) { result ->
            when (result) {
                is PageRequest.Result.Success -> {
                    dispatchItemsUpdate(page, result.pageItems)
                    currentPage = page
                    synchronized(pageRequestQueue) { pageRequestQueue.remove(result.request) }
                }
                is PageRequest.Result.Failed -> {
                    // On a retry the request stays in the queue, so consumeRequest below runs the
                    // same page again.
                    if (result.request.retryNumber < maxRetries) {
                        result.request.retryNumber += 1
                    } else {
                        //retries completed
                        onRequestTimeout(result.request)
                        synchronized(pageRequestQueue) { pageRequestQueue.remove(result.request) }
                        // Clearing the size marker lets a later scroll ask for this page again.
                        visibleThresholdOnScrollListener.reset()
                    }
                }
            }
            // Going Idle before consumeRequest is what lets the next queued request start.
            state = State.Idle
            consumeRequest()
        }

        pageRequestQueue.add(pageRequest)

        consumeRequest()
    }

    private fun consumeRequest() = synchronized(pageRequestQueue) {
        if (state == State.Idle) {
            // The request stays queued while it loads; it is removed only on success or after its
            // last retry.
            pageRequestQueue.firstOrNull()?.let { pageRequestFetch ->
                state = State.Loading(pageRequestFetch)

                Thread {
                    executePageRequest(pageRequestFetch)
                }.start()
            }
        }
    }

    abstract fun onRequestTimeout(pageRequest: PageRequest<X>)

    private val hasItemsToLoad: Boolean
        get() = items.size < totalItems

    /**
     * One fetch of a page. The subclass reports its outcome through success or failed, which pass
     * a Result to the adapter's callback.
     */
    data class PageRequest<X>(
        val page: Int,
        var retryNumber: Int = 0,
        private val resultCallback: (PageRequest.Result<X>) -> Unit
    ) : Comparable<PageRequest<X>> {

        fun success(items: List<X>) {
            resultCallback(Result.Success(items, this))
        }

        fun failed() {
            resultCallback(Result.Failed(this))
        }

        /**
         * Two requests are equal when they ask for the same page, matching compareTo.
         */
        override fun equals(other: Any?): Boolean {
            return other is PageRequest<*> && page == other.page
        }

        override fun compareTo(other: PageRequest<X>): Int {
            return if (page < other.page) {
                -1
            } else if (page > other.page) {
                1
            } else {
                0
            }
        }

        sealed class Result<X>(val request: PageRequest<X>) {
            class Success<X>(
                val pageItems: List<X>,
                request: PageRequest<X>
            ) : Result<X>(request)

            class Failed<X>(
                request: PageRequest<X>
            ) : Result<X>(request)
        }

    }

    sealed class State {
        object Idle : State()
        class Loading(val pageRequest: PageRequest<*>) : State()
    }

    /**
     * Enqueues the page after the last one loaded, and only while items holds fewer than
     * totalItems.
     */
    private fun reachedRecyclerViewVisibleThreshold() = synchronized(currentPage) {
        if (hasItemsToLoad) {
            enqueueFetchPage(currentPage + 1)
        }
    }

    inner class VisibleThresholdOnScrollListener : RecyclerView.OnScrollListener() {

        /**
         * Item count at the last trigger; -1 means no trigger yet since the last reset.
         */
        private var lastDispatchedItemsSize = -1

        fun reset() {
            lastDispatchedItemsSize = -1
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val totalItemCount = items.size
            val visibleItemCount = recyclerView.childCount
            val firstVisibleItem = getFirstVisibleItem(recyclerView)

            // Example: with 40 items, 10 visible children and a threshold of 8, this fires once
            // the first visible position reaches 22. Comparing with lastDispatchedItemsSize makes
            // it fire only once per list size.
            if (lastDispatchedItemsSize != totalItemCount &&
                totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold
            ) {
                lastDispatchedItemsSize = totalItemCount
                reachedRecyclerViewVisibleThreshold()
            }
        }

        private fun getFirstVisibleItem(recyclerView: RecyclerView?): Int {
            return when (val layoutManager = recyclerView?.layoutManager) {
                is LinearLayoutManager -> layoutManager.findFirstVisibleItemPosition()
                is GridLayoutManager -> layoutManager.findFirstVisibleItemPosition()
                else -> Int.MAX_VALUE
            }
        }
    }

}
