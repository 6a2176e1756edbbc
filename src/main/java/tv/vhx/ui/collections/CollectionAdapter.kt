/*
 * Backs a RecyclerView that lists a collection's items. In the detail layout, an info row and a
 * header row can come before the items, and a loading row is added at the end while a page is in
 * flight. Pages are fetched through VimeoOTTApiClient for currentViewedCollection. For a series,
 * that collection is the season chosen through the season adapter, and any page request made
 * before it is known waits in pendingRequest until the property's setter runs it. In the detail
 * layout, extra files are moved after the regular items and get their own header row. Positions
 * map to item indices by subtracting the rows that come before the items.
 */
package tv.vhx.ui.collections

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Product
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.formattedVideosText
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionSeasonAdapter
import tv.vhx.collection.CollectionSeasonDialogAdapter
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.collection.SeasonFullscreenDialog
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.asInt
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.adapters.pagination.VHXSortedPaginatedAdapter

/**
 * useCategoryItemLayout switches between the category layout (no info or header rows, category
 * cell layouts) and the detail layout. When selectedSeasonId is given, it picks the starting
 * season by id once seasons load, overriding the stored index.
 */
class CollectionAdapter(
    val product: Product,
    val collection: Collection,
    private val useCategoryItemLayout: Boolean,
    private val selectedSeasonId: Long? = null
) : VHXSortedPaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder,
     * onBindViewHolder and inflateCellLayout.
     */
    companion object {
        private const val INFO = 0
        private const val HEADER = 1
        private const val LOADING = 2
        private const val ITEM_CELL = 3
        private const val FILE_CELL = 4
    }

    /**
     * Stored in preferences keyed by collection id, so each read and write goes to preferences and
     * the choice outlives this adapter. onBindViewHolder and showSeasonDialog read the same
     * preference directly.
     */
    var selectedSeasonIndex: Int
        get() = VHXApplication.preferences.getSelectedSeason(collection.id)
        set(value) = VHXApplication.preferences.setSelectedSeason(collection.id, value)

    internal var seasonAdapter: CollectionSeasonAdapter? = null
    /**
     * Position of the info row: 0 in the detail layout and -1 (no row) in the category layout. It
     * is fixed at construction.
     */
    private val detailInfoIndex = if (useCategoryItemLayout) -1 else INFO
    /**
     * Stays -1 until a page arrives. executePageRequest then sets it to 1 in the detail layout,
     * unless the page had no regular items and the collection is not a series.
     */
    private var collectionHeaderIndex = -1
    private val isLoading: Boolean
        get() = state is PaginatedAdapter.State.Loading
    /**
     * The last position while loading, otherwise -1. Example: detail layout with a header, 10
     * items and a load in flight gives 10 + 1 + 1 = 12, after the items at positions 2 to 11.
     */
    private val loadingIndex: Int
        get() = if (isLoading) items.size + (detailInfoIndex >= 0).asInt() + (collectionHeaderIndex >= 0).asInt() else -1
    /**
     * Stays -1 until a page response or an empty season list sets it.
     */
    override var totalItems = -1

    /**
     * Assigning this runs any page request that was parked while it was null, so setting it can
     * start a fetch.
     */
    var currentViewedCollection: Collection? = null
        set(value) {
            field = value
            pendingRequest?.let {
                pendingRequest = null
                executePageRequest(it)
            }
        }

    var onCollectionActionListener: ((CollectionActionType) -> Unit)? = null
    var onFetchItemsSuccess: (() -> Unit)? = null

    /**
     * Holds either an AlertDialog (tablet) or a SeasonFullscreenDialog, hence Any. A non-null
     * value means a season dialog is showing, and it blocks opening another.
     */
    private var seasonDialog: Any? = null
    private val disposables = CompositeDisposable()

    private var collectionDetailView: CollectionDetailView? = null
    /**
     * A request made while currentViewedCollection was null. It is cleared when it is run or
     * answered with an empty list.
     */
    private var pendingRequest: PageRequest<Item>? = null

    init {
        // Only series load their seasons first; other collections are viewed directly.
        if (collection.type == CollectionType.SERIES) {
            seasonAdapter = CollectionSeasonAdapter(product, collection, selectedSeasonIndex)
            seasonAdapter?.seasonObserver = { observeEvent ->
                when (observeEvent) {
                    is CollectionSeasonAdapter.SeasonObserver.Selected -> {
                        selectedSeasonIndex = observeEvent.index
                        // Setting the viewed season here also runs any parked page request before
                        // the list is reset and the dialog closed.
                        currentViewedCollection = observeEvent.seasons[observeEvent.index]
                        reset()
                        dismissSeasonDialog()
                    }
                    is CollectionSeasonAdapter.SeasonObserver.SeasonsLoaded -> {
                        // With no seasons there is nothing to fetch, so the parked request is
                        // answered with an empty page instead of staying parked.
                        if (observeEvent.seasons.isEmpty()) {
                            totalItems = 0
                            pendingRequest?.success(listOf())
                            pendingRequest = null
                        } else {
                            // Searches the season adapter's items, not the event's list, for the
                            // season whose id equals selectedSeasonId. With no id every test is
                            // false and the result is -1.
                            val selectedIndex = seasonAdapter?.items?.indexOfFirst {
                                selectedSeasonId?.let { seasonId -> it.id == seasonId } == true
                            }

                            // A match overrides the stored index; -1 leaves it as it was.
                            selectedIndex?.let {
                                if (it > -1) {
                                    selectedSeasonIndex = it
                                }
                            }

                            // A stored index past the end falls back to the first season.
                            if (selectedSeasonIndex !in observeEvent.seasons.indices) {
                                selectedSeasonIndex = 0
                            }
                            // Setting the viewed season here runs any page request that was parked
                            // before the seasons arrived.
                            observeEvent.seasons.getOrNull(selectedSeasonIndex)?.run {
                                currentViewedCollection = this
                            }
                        }
                    }
                    is CollectionSeasonAdapter.SeasonObserver.NetworkError -> {
                        this.onCollectionActionListener?.invoke(CollectionActionType.NetworkError)
                    }
                }
            }
            // Requested only after the observer is attached, so the load events reach it.
            seasonAdapter?.requestItems()
        } else {
            // Set during init, so page requests for non-series collections run at once instead of
            // being parked.
            currentViewedCollection = collection
        }
    }

    /**
     * Builds one holder per view type. Every type except FILE_CELL is wrapped in a
     * VHXListItemHolder, which captures the viewed collection's id at creation time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            INFO -> {
                // The detail view is created once and reused, so its action listener and its
                // disposal on detach apply to a single instance.
                collectionDetailView ?: run {
                    CollectionDetailView(parent.context).apply {
                        collection = this@CollectionAdapter.collection
                        onActionListener = {
                            when(it) {
                                is CollectionDetailView.ActionType.WatchTrailer -> {
                                    this@CollectionAdapter.onCollectionActionListener?.invoke(CollectionActionType.WatchTrailer(this@CollectionAdapter.collection.trailerId))
                                }
                                is CollectionDetailView.ActionType.StartWatching -> {
                                    // The episode in progress is resumed; with none, the first one starts.
                                    val inProgress = it.watchList.firstOrNull { item -> (item as? Video)?.playState?.let { state -> state.timeCodeInSeconds in 1 until state.durationInSeconds } == true }
                                    (inProgress ?: it.watchList.firstOrNull())?.let { firstItemToWatch ->
                                        this@CollectionAdapter.onCollectionActionListener?.invoke(CollectionActionType.SelectedItem(firstItemToWatch, null, null, true))
                                    }
                                }
                                is CollectionDetailView.ActionType.PermissionRequired -> {
                                    this@CollectionAdapter.onCollectionActionListener?.invoke(CollectionActionType.PermissionRequired)
                                }
                            }
                        }
                        collectionDetailView = this
                    }
                }
            }
            HEADER -> {
                CollectionHeaderRow(parent.context)
            }
            FILE_CELL -> {
                // Any tap on an extra file reports PermissionRequired rather than opening the
                // file.
                val clickListener: ((ExtraFile) -> Unit) = {
                    this@CollectionAdapter.onCollectionActionListener?.invoke(CollectionActionType.PermissionRequired)
                }
                // Returns early because file cells use their own holder type, which
                // onBindViewHolder casts to ExtraFileViewHolder.
                return ExtraFileViewHolder(inflateCellLayout(parent, viewType), Screen.COLLECTION_DETAIL, clickListener)
            }
            else -> {
                inflateCellLayout(parent, viewType)
            }
        }
        return VHXListItemHolder(view, currentViewedCollection?.id, Screen.COLLECTION_DETAIL)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_CELL -> {
                if (useCategoryItemLayout) {
                    // In the category layout no rows come before the items, so position equals the
                    // item index here. The name stays unique per item and position for
                    // shared-element transitions.
                    holder.itemView?.findViewById<View>(R.id.item_thumb)?.let {
                        ViewCompat.setTransitionName(it, "ItemHolder_${items[position].id}_pos_$position")
                    }
                }
                // Subtracts the rows before the items: itemCount, minus the loading row, minus
                // items.size, leaves the info and header counts. Example: detail layout with a
                // header, 5 items and loading gives 8 - 1 - 5 = 2, so position 2 maps to item 0.
                val correctIndex = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
                items.getOrNull(correctIndex)?.let {
                    val viewHolder = (holder as VHXListItemHolder)
                    // The second argument flags the last loaded item.
                    viewHolder.bind(it, correctIndex == items.size - 1)
                    holder.itemView?.tag = correctIndex
                    viewHolder.setOnItemActionCallback { action ->
                        if (action is VHXListItemHolder.ItemAction.Selected) {
                            // Read at tap time, so it reflects the season shown when tapped,
                            // unlike the id captured when the holder was created.
                            val currentCollectionId = currentViewedCollection?.id
                            onCollectionActionListener?.invoke(CollectionActionType.SelectedItem(action.item, currentCollectionId, holder.itemView))
                        }
                    }
                }
            }
            FILE_CELL -> {
                // Uses the same offset as item cells; a non-file item at this index binds nothing.
                val correctIndex = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
                (items.getOrNull(correctIndex) as? ExtraFile)?.let {
                    val viewHolder = (holder as? ExtraFileViewHolder)
                    viewHolder?.bind(it)
                }
            }
            HEADER -> {
                (holder.itemView as? CollectionHeaderRow)?.let {
                    when (position) {
                        // Only the top header row gets the collection title and the sort button.
                        // An AdapterHeader inside the items falls to the else branch as the
                        // extra-files header.
                        collectionHeaderIndex -> {
                            it.title = when (collection.type) {
                                CollectionType.MOVIE,
                                CollectionType.PLAYLIST -> {
                                    "${collection.videosCount} ${collection.formattedVideosText}"
                                }
                                CollectionType.SERIES -> {
                                    // The season dropdown is offered only when there is more than
                                    // one season.
                                    if (collection.seasonsCount > 1) {
                                        it.setOnTitleDropdownAction {
                                            seasonAdapter?.run {
                                                showSeasonDialog(it.context, this)
                                            }
                                        }
                                    } else {
                                        it.setOnTitleDropdownAction(null)
                                    }
                                    // Read from preferences rather than selectedSeasonIndex. The
                                    // row is INVISIBLE, so it keeps its space, until the season
                                    // list has a named season at that index.
                                    val selectedSeason = seasonAdapter?.items?.getOrNull(VHXApplication.preferences.getSelectedSeason(collection.id))
                                    it.visibility = if (selectedSeason?.name != null) {
                                        View.VISIBLE
                                    } else {
                                        View.INVISIBLE
                                    }
                                    selectedSeason?.name
                                }
                                else -> {
                                    null
                                }
                            }

                            it.setOnSortButtonAction {
                                showSortDialog(it.context)
                            }
                        }
                        else -> {
                            // File header
                            it.title = VHXApplication.getString(R.string.item_details_extra_header_text)
                            // Both actions are cleared because a recycled header holder may still
                            // carry the dropdown and sort listeners from the top header.
                            it.setOnTitleDropdownAction(null)
                            it.setOnSortButtonAction(null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: detail layout with a header shown, 10 items and no load gives 10 + 0 + 1 + 1 = 12.
     */
    override fun getItemCount(): Int {
        return items.size + (loadingIndex >= 0).asInt() + (detailInfoIndex >= 0).asInt() + (collectionHeaderIndex >= 0).asInt()
    }

    /**
     * The fixed rows are matched first. When detailInfoIndex or collectionHeaderIndex is -1, no
     * position equals it and that branch never matches. Other positions map to items: an
     * AdapterHeader becomes HEADER, an ExtraFile becomes FILE_CELL, and anything else ITEM_CELL.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            detailInfoIndex -> INFO
            collectionHeaderIndex -> HEADER
            loadingIndex-> LOADING
            else -> {
                val correctIndex = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
                when (items[correctIndex]) {
                    is AdapterHeader -> HEADER
                    is ExtraFile -> FILE_CELL
                    else -> ITEM_CELL
                }
            }
        }
    }

    /**
     * Fetches one page for currentViewedCollection, or parks the request when it is null.
     */
    override fun executePageRequest(pageRequest: PageRequest<Item>) {
        val isSeries = (collection.type == CollectionType.SERIES)
        currentViewedCollection?.let { collectionToGetItemsFrom ->
            disposables.clear()
            // The disposables were just cleared, so any earlier in-flight fetch is cancelled and
            // only this subscription remains. Its results are handled on the main thread.
            disposables += VimeoOTTApiClient
                .product(product)
                .collection(collectionToGetItemsFrom)
                .items(pageRequest.page, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        debugLog(it.message ?: "")
                        pageRequest.failed()
                    },
                    onNext = { itemListPage ->
                        totalItems = itemListPage.total

                        val items =
                            // An empty page is dropped when the total says there should be items
                            if (itemListPage.total > 0 &&
                                itemListPage.items.isNullOrEmpty()
                            ) {
                                // A null page fails this request.
                                null
                            } else {
                                itemListPage.items
                            }

                        if (items != null) {
                            // Example in the detail layout: the page [V1, F1, V2] becomes [V1, V2,
                            // F1]. In the category layout the order is kept and the files stay in
                            // it.
                            val contentItems = items.filterNotNull().let {
                                val lastItemIndex = it.size
                                val newItems = ArrayList<Item>(lastItemIndex)

                                // Add items first, if on details view.
                                newItems.addAll(it.filterNot { item -> !useCategoryItemLayout && item is ExtraFile })

                                // The header row follows the detail info, unless there is nothing to list
                                collectionHeaderIndex = if (useCategoryItemLayout || (newItems.isEmpty() && !isSeries)) {
                                    -1
                                } else {
                                    // This is always 1 here, since detailInfoIndex is 0 in the
                                    // detail layout. A series keeps the header even when the page
                                    // is empty, because the header carries the season title and
                                    // dropdown.
                                    detailInfoIndex + 1
                                }

                                // Add files second, if on details view.
                                if (!useCategoryItemLayout && newItems.size < it.size) {
                                    newItems.addAll(it.filter { item -> item is ExtraFile })
                                }

                                newItems
                            }

                            // onFetchItemsSuccess fires only when the total is zero or below.
                            if (itemListPage.total <= 0) {
                                onFetchItemsSuccess?.invoke()
                            }

                            pageRequest.success(contentItems)
                        } else {
                            // Reached when a page with a positive total came back empty, or when
                            // the items were null.
                            pageRequest.failed()
                        }
                    }
                )
        } ?: run {
            // If currentViewedCollection is null, delay the pageRequest execution
            // until the collection is set
            pendingRequest = pageRequest
        }
    }

    /**
     * A timed-out page is reported to the listener as a network error.
     */
    override fun onRequestTimeout(pageRequest: PageRequest<Item>) {
        onCollectionActionListener?.invoke(CollectionActionType.NetworkError)
    }

    /**
     * Runs after a page is merged. In the detail layout, one AdapterHeader is inserted before the
     * first extra file, and only if none exists yet, so later pages do not add a second. The whole
     * list is then redrawn because the insert shifts positions. Example: [V1, V2, F1] becomes [V1,
     * V2, header, F1], shown at positions 2 to 5.
     */
    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        items.indexOfFirst { it is ExtraFile }.let {
            if (it != -1 && !useCategoryItemLayout && items.none { item -> item is AdapterHeader }) {
                items.add(it, AdapterHeader())
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Releases the detail view and cancels any in-flight page fetch, so no page result is handled
     * after detach.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        collectionDetailView?.dispose()
        disposables.clear()
    }

    /**
     * Shows at most one season dialog: a single-choice list checked at the stored season on
     * tablets, and a fullscreen dialog otherwise. Both clear seasonDialog when dismissed so it can
     * be opened again.
     */
    internal fun showSeasonDialog(context: Context, seasonAdapter: CollectionSeasonAdapter) {
        if (seasonDialog != null) return

        val alertDialog = when (Device.type) {
            Device.Type.TABLET -> {
                AlertDialog.Builder(context, R.style.ThemedDialog)
                    .setSingleChoiceItems(CollectionSeasonDialogAdapter(context, seasonAdapter), VHXApplication.preferences.getSelectedSeason(collection.id), DialogInterface.OnClickListener { _, _ -> })
                    .setOnDismissListener {
                        seasonDialog = null
                    }
                    .show()
            }
            else -> {
                SeasonFullscreenDialog(context, seasonAdapter) {
                    seasonDialog = null
                }.apply {
                    show()
                }
            }
        }
        seasonDialog = alertDialog
    }

    /**
     * The conditions are tested in order: loading first, then any category-layout cell, then
     * detail file rows, then item rows chosen by device type.
     */
    private fun inflateCellLayout(parent: ViewGroup, viewType: Int): View {
        val layoutRes = when {
            (viewType == LOADING) -> R.layout.cell_loading
            (viewType == FILE_CELL && useCategoryItemLayout) -> R.layout.browse_extra_file_item
            useCategoryItemLayout -> R.layout.category_item_layout
            (viewType == FILE_CELL) -> R.layout.row_extra_file
            else -> {
                when (Device.type) {
                    Device.Type.TABLET -> {
                        R.layout.tablet_collection_item_layout
                    }
                    else -> {
                        R.layout.phone_collection_item_layout
                    }
                }
            }
        }
        return parent.inflate(layoutRes, false)
    }

    /**
     * Handles both dialog kinds that seasonDialog can hold, and clears the field even when no
     * dialog was open.
     */
    private fun dismissSeasonDialog() {
        seasonDialog?.let {
            when (it) {
                is Dialog -> {
                    it.dismiss()
                }
                is SeasonFullscreenDialog -> {
                    it.dismiss()
                }
            }
        }

        seasonDialog = null
    }

    /**
     * Returns null when context is null. The tapped position becomes sortIndex, so the option
     * order defines the values: 0 is date released, 1 is A to Z and 2 is Z to A. The current
     * sortIndex is preselected.
     */
    fun showSortDialog(context: Context?): AlertDialog? {
        return context?.run {
            val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                sortIndex = which
                dialog.dismiss()
            }

            val sortDialogStrings = arrayOf(
                    context.getString(R.string.item_details_filters_date_released_text),
                    context.getString(R.string.item_details_filters_alphabetical_az_text),
                    context.getString(R.string.item_details_filters_alphabetical_za_text))

            AlertDialog.Builder(this, R.style.ThemedDialog)
                    .setTitle(R.string.item_details_dialog_filters_title_text)
                    .setSingleChoiceItems(sortDialogStrings, sortIndex, dialogClickListener)
                    .show()
        }
    }

    /**
     * Has no effect until the info row's view has been created.
     */
    fun refreshCollectionInfoResumeLayout() {
        collectionDetailView?.refresh()
    }

    /**
     * Placeholder Item that notifyPageUpdate inserts to mark the start of the extra files;
     * getItemViewType maps it to HEADER. Its defaults give id -1, no text and no images.
     */
    class AdapterHeader(override val id: Long = -1,
                        override val name: String? = null,
                        override val description: String? = null,
                        override val createdAt: Date = Date(),
                        override val updatedAt: Date = Date(),
                        override val thumbnail: Thumbnail? = null,
                        override val additionalImages: AdditionalImages? = null) : Item
}
