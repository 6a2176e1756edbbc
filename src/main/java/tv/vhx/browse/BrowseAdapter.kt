/*
 * Builds the browse screen's rows from the product's browse list, which is fetched page by page
 * into one list before any row is made. `rows` holds every collection in order, and
 * `displayedRows` is the part the RecyclerView shows. The two dynamic collections stay out of
 * `displayedRows` until their own refresh returns items, and `filledDynamicRows` records which
 * ones have. Row and holder callbacks all go through `onActionListener`, which wraps each one into
 * a `BrowseItemSelectedResult` for the one registered listener. `resume`, `pause` and `dispose`
 * start and stop the rows' update tasks and requests, and nothing can be loaded after `dispose`.
 */
package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.inflate
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.watching.ResumeManager

/**
 * The rows of the browse screen: one [BrowseRowAdapter] per collection of the product's browse list. The
 * continue-watching and my-list rows are shown only while they hold items.
 */
class BrowseAdapter(private val product: Product) : RecyclerView.Adapter<BrowseRowHolder>() {

    /**
     * The value handed to the listener set with `setOnBrowseItemSelectedListener`. `Selected`
     * carries the same four values as `OnActionListener.onItemSelected`.
     */
    sealed class BrowseItemSelectedResult {
        class Selected(val view: View, val rowIndex: Int, val itemIndex: Int, val enterFullScreen: Boolean) : BrowseItemSelectedResult()
        object NetworkError : BrowseItemSelectedResult()
        object ForbiddenAction : BrowseItemSelectedResult()
    }

    /**
     * Passed to every row adapter and row holder. The adapter's single implementation turns each
     * call into a `BrowseItemSelectedResult`.
     */
    interface OnActionListener {
        /** An [itemIndex] outside the row's items (the row title, the see-more cell) selects the whole row. */
        fun onItemSelected(view: View, rowIndex: Int, itemIndex: Int, enterFullScreen: Boolean)
        fun onForbiddenAction()
        fun onError()
    }

    /**
     * Serves both the browse list pages and the managers that refresh the dynamic rows.
     */
    private val productApiClient = VimeoOTTApiClient.product(product)
    /**
     * Holds page loads and dynamic-row refreshes. Once `dispose` has run, any request added here
     * is disposed at once, so the adapter cannot load again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Shared by the inner RecyclerViews of regular rows, so their cell views can move between
     * rows.
     */
    private val sharedViewPool = RecyclerView.RecycledViewPool()

    /**
     * Every collection of the browse list, in list order, including dynamic rows that are hidden.
     */
    private var rows: List<BrowseRowAdapter> = emptyList()
    /**
     * Ids of the dynamic rows whose latest refresh returned at least one item. It is never cleared
     * when the rows are rebuilt, so a row shown before stays shown until a refresh comes back
     * empty.
     */
    private val filledDynamicRows = mutableSetOf<Long>()
    /**
     * Adapter positions index this list, so a row index given to callbacks and to `getItemAt`
     * refers to it and not to `rows`.
     */
    private var displayedRows: List<BrowseRowAdapter> = emptyList()

    private var onItemsAvailable: (() -> Unit)? = null
    private var onBrowseItemSelected: ((BrowseItemSelectedResult) -> Unit)? = null
    private var attachedRecyclerView: RecyclerView? = null
    /**
     * Guards against two page chains running at once. It is cleared on the last page or on an
     * error.
     */
    private var isLoading = false
    /**
     * Becomes true only after a whole list has been set, and is never reset, so
     * `refreshIfListDidNotLoad` retries only until the first success.
     */
    private var listDidLoad = false
    private var isPaused = false

    /**
     * Set only through `setBrowseHasLoaded`; the adapter itself never reads it.
     */
    var browseHasLoaded = false
        private set

    /**
     * If no listener has been set, every event is dropped.
     */
    private val onActionListener = object : OnActionListener {
        override fun onItemSelected(view: View, rowIndex: Int, itemIndex: Int, enterFullScreen: Boolean) {
            onBrowseItemSelected?.invoke(BrowseItemSelectedResult.Selected(view, rowIndex, itemIndex, enterFullScreen))
        }

        override fun onForbiddenAction() {
            onBrowseItemSelected?.invoke(BrowseItemSelectedResult.ForbiddenAction)
        }

        override fun onError() {
            onBrowseItemSelected?.invoke(BrowseItemSelectedResult.NetworkError)
        }
    }

    fun setOnItemsAvailable(listener: () -> Unit) {
        onItemsAvailable = listener
    }

    fun setOnBrowseItemSelectedListener(listener: (BrowseItemSelectedResult) -> Unit) {
        onBrowseItemSelected = listener
    }

    fun setBrowseHasLoaded(hasLoaded: Boolean) {
        browseHasLoaded = hasLoaded
    }

    /**
     * Returns null for an index outside the displayed rows, for example one taken before the rows
     * were rebuilt.
     */
    fun getItemAt(rowIndex: Int): BrowseRowAdapter? = displayedRows.getOrNull(rowIndex)

    /** Loads every page of the browse list again and rebuilds the rows, which then load their items. */
    fun refreshItems() {
        // A call made while pages are still loading is ignored rather than queued.
        if (!isLoading) {
            isLoading = true
            // Pages are numbered from 1. The same accumulator list is passed down through every
            // recursive call.
            loadPage(1, mutableListOf())
        }
    }

    fun refreshIfListDidNotLoad() {
        if (!listDidLoad) refreshItems()
    }

    /**
     * Chains one request per page until all items are in. With a total of 45 and pages of 20: 20 <
     * 45 loads page 2, 40 < 45 loads page 3, and 45 ends the chain. An empty page also ends it,
     * even if the total was not reached.
     */
    private fun loadPage(page: Int, collections: MutableList<Collection>) {
        productApiClient.items(page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listPage ->
                collections.addAll(listPage.items)
                if (listPage.items.isNotEmpty() && collections.size < listPage.total) {
                    loadPage(page + 1, collections)
                } else {
                    // The flag is cleared before the rows are rebuilt, so a refresh can start from
                    // the items-available callback.
                    isLoading = false
                    setCollections(collections)
                }
            }, {
                isLoading = false
                // Pages already collected are dropped and `listDidLoad` keeps its value, so
                // `refreshIfListDidNotLoad` can retry.
                onActionListener.onError()
            })
            .addTo(disposables)
    }

    private fun setCollections(collections: List<Collection>) {
        // The old rows' update tasks are stopped so replaced rows don't keep polling.
        rows.forEach { it.stopUpdateTasks() }
        rows = collections.map { BrowseRowAdapter(product, it, onActionListener) }
        listDidLoad = true
        updateDisplayedRows()
        // Called after the displayed rows are set and before the dynamic rows are fetched, so at
        // that point dynamic rows show only if they were filled earlier.
        onItemsAvailable?.invoke()
        updateDynamicRows()
    }

    /**
     * Dynamic rows are recognised only by these two fixed collection ids.
     */
    private fun isDynamic(row: BrowseRowAdapter) =
        row.collection.id == ResumeManager.RESUME_COLLECTION_FAKE_ID || row.collection.id == MyListManager.MY_LIST_COLLECTION_FAKE_ID

    private fun updateDisplayedRows() {
        // Keeps the order of `rows`; only dynamic rows can be left out.
        displayedRows = rows.filter { !isDynamic(it) || filledDynamicRows.contains(it.collection.id) }
        notifyDataSetChanged()
    }

    /** Fetches the continue-watching and my-list rows again; a row shows only while it has items. */
    fun updateDynamicRows() {
        // Sends one request per dynamic row, and the requests run independently.
        rows.filter { isDynamic(it) }.forEach { row ->
            val refresh = if (row.collection.id == ResumeManager.RESUME_COLLECTION_FAKE_ID) {
                productApiClient.resumeManager.refreshContinueWatching()
            } else {
                productApiClient.myListManager.refreshMyList()
            }
            refresh.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ collectionWithItems ->
                    val items = collectionWithItems.items.items
                    // The row's visibility is redrawn only when it flips. A hidden row getting 3
                    // items is added (false → true) and rebuilds the list. A shown row getting 5
                    // items only swaps its items.
                    val wasShown = filledDynamicRows.contains(row.collection.id)
                    if (items.isEmpty()) filledDynamicRows.remove(row.collection.id) else filledDynamicRows.add(row.collection.id)
                    // Items are assigned even when empty, so a hidden row holds no stale items.
                    row.items = items
                    if (wasShown != items.isNotEmpty()) updateDisplayedRows()
                }, { /* The row keeps what it shows. */ })
                .addTo(disposables)
        }
    }

    /** Row heights and cell widths follow the screen size: the row views are made again. */
    fun notifyConfigurationChanged() {
        // Both pools are cleared so holders sized for the old configuration are not reused.
        sharedViewPool.clear()
        attachedRecyclerView?.let { recyclerView ->
            recyclerView.adapter = null
            recyclerView.recycledViewPool.clear()
            recyclerView.adapter = this
        }
    }

    /**
     * Only displayed rows restart their tasks; hidden dynamic rows stay stopped.
     */
    fun resume() {
        isPaused = false
        displayedRows.forEach { it.startUpdateTasks() }
    }

    /**
     * Stops the tasks of every row, hidden or not.
     */
    fun pause() {
        isPaused = true
        rows.forEach { it.stopUpdateTasks() }
    }

    fun dispose() {
        // Pauses first so no row keeps polling once the requests are disposed.
        pause()
        disposables.dispose()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared only when the detaching view is the one recorded, so detaching from an older
        // view keeps the current reference.
        if (attachedRecyclerView == recyclerView) attachedRecyclerView = null
    }

    override fun getItemCount(): Int = displayedRows.size

    /**
     * The view type is the layout resource itself, which `onCreateViewHolder` inflates directly.
     */
    override fun getItemViewType(position: Int): Int =
        if (displayedRows[position].useFeatureLayout) R.layout.browse_featured_row else R.layout.browse_row

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseRowHolder =
        BrowseRowHolder(parent.inflate(viewType), onActionListener).apply {
            // Featured cells use other layouts under the same view types, so only regular rows share a pool.
            if (viewType == R.layout.browse_row) setRecycledViewPool(sharedViewPool)
        }

    override fun onBindViewHolder(holder: BrowseRowHolder, position: Int) {
        val row = displayedRows[position]
        holder.bind(row, position, row.useFeatureLayout)
        // Rows bound while paused have their update tasks stopped again right after binding, so
        // they stay stopped until `resume`.
        if (isPaused) row.stopUpdateTasks()
    }
}
