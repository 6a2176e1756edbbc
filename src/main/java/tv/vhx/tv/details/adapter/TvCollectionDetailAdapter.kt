package tv.vhx.tv.details.adapter

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.math.max

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.CollectionListRow
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.util.download.manager.getProductApiClient

/**
 * An [TvItemDetailsAdapter] subclass specialized for [Collection] data.
 * How it works?
 * Collection Details will have one [ItemDetailsOverviewRow] and a differentiation
 * between content types:
 * 1. If the collection contains any collections, each collection is shown as a ListRow
 * 2. Otherwise, we will show a single ListRow below the Overview, displaying the videos
 */
class TvCollectionDetailAdapter(val item: Item, presenterSelector: PresenterSelector) : TvItemDetailsAdapter(item, presenterSelector) {

    // region Properties
    internal var hasVideosRow: Boolean? = null
    internal var videoRowAdapter: ItemArrayAdapter? = null
    internal val collectionApiClient = getProductApiClient().collection(item.id)
    internal val cardPresenter = CardPresenter()
    /*
     * Index of the last row whose content was fetched
     */
    var lastRowContentFetchedIndex: Int = 0
    private val fetchQueue = LinkedHashSet<Int>()
    var startWatchingTargetVideoId = -1L
        private set
    // endregion

    init {
        // The first page also loads the resume state. andThen runs the collection items request
        // only after resume completes, so a resume video sets startWatchingTargetVideoId before
        // the items below are mapped. A resume error fails that first page too.
        setDataSource { page ->
            val isFirstPage = page == 1
            when(val itemData = item){
                is Collection -> {
                    if (isFirstPage) {
                        //if it's the first page, we also update the continue watching to use it on the overview row
                        updateContinueWatching()
                            .andThen(collectionApiClient.items(page, forceUpdate = true))
                    }
                    else{
                        collectionApiClient.items(page, forceUpdate = true)
                    }
                }
                is Purchase -> PurchaseApiClient.videos(itemData, page).toFlowable()
                else -> Flowable.empty()
            }
            .firstOrError()
            .map { result ->
                val newItemList = ArrayList<ListRow>(max(result.items.size, 2))
                // This is recomputed on every page: a page with any Collection switches to one row
                // per collection, and otherwise it shows a single videos row plus an extras row.
                hasVideosRow =  result.items.none { it is Collection }
                if (hasVideosRow == true) {
                    hasVideosRow = true
                    val items = result.items.filterIsInstance<Video>()
                    if (items.isNotEmpty()) {
                        //if there's any video to be shown, we create the header and the row with them
                        val headerItem = HeaderItem(VHXApplication.getString(R.string.general_item_detail_video_plural_text))

                        // Create video adapter and add items
                        val itemRowAdapter = ItemArrayAdapter(
                            item,
                            multipleResultsAutoPageSize = true,
                            itemCardPresenter = cardPresenter,
                            pageSize = VimeoOTTApiClient.settings.collectionsPageSize
                        )
                        itemRowAdapter.setItems(items)
                        itemRowAdapter.setTotalItems(result.total)

                        // The original source is captured before it is replaced, so the new lambda
                        // calls the earlier fetcher and not itself.
                        val dataSource = itemRowAdapter.dataSource
                        itemRowAdapter.dataSource = { page ->
                            // Special case for purchases, which use a different endpoint
                            val request = if (item is Purchase) {
                                PurchaseApiClient.videos(item, page)
                            } else {
                                dataSource.invoke(page)
                            }

                            request.map { videoPage ->
                                ItemListPage(videoPage.count, videoPage.total, null, videoPage.items.filterIsInstance<Video>())
                            }
                        }
                        videoRowAdapter = itemRowAdapter
                        // If it is not a Purchase, item id isn't target video id to start watching
                        if(item is Collection && startWatchingTargetVideoId < 0L && items.isNotEmpty()){
                            startWatchingTargetVideoId = items.first().id
                            setupWatchingOption(isContinueWatching = false)
                        }
                        else{
                            detailsOverviewRow.notifyActionsChanged()
                        }
                        newItemList.add(ListRow(headerItem, itemRowAdapter))
                    }
                    else {
                        //if there are no videos to show, we do not update the actions, as we won't
                        // show any videos row
                        detailsOverviewRow.notifyActionsChanged()
                    }
                    val extras = result.items.filterIsInstance<ExtraFile>()
                    if(extras.isNotEmpty()) {
                        val extraHeaderItem = HeaderItem(VHXApplication.getString(R.string.item_details_extra_header_text))
                        // The extras row uses TypedArrayAdapter, not ItemArrayAdapter. It is never
                        // paged, lazily loaded, disposed here or searched by getFirstVideoOrNull.
                        val extraRowAdapter = TypedArrayAdapter<Any>(CardPresenter())
                        extraRowAdapter.addAll(0, extras)
                        newItemList.add(ListRow(extraHeaderItem, extraRowAdapter))
                    }
                } else {
                    // The total is set only in collection mode, where this adapter pages rows
                    // itself.
                    setTotalItems(result.total)
                    val newListRows = result.items.filterIsInstance<Collection>().map { toCollectionListRow(it) }
                    if(isFirstPage){
                        //if it's first page, we set up the continue watching action and enable the buttons accordingly
                        //if when the first row is filled, there is something on continue watching, we enable it
                        val firstPlayableRow = newListRows.firstOrNull { row -> row.collection.itemsCount - row.collection.filesCount > 0 }
                        if(firstPlayableRow != null){
                            // This is a one-shot observer. It waits until the first playable row
                            // receives content before setting up the actions, then unregisters
                            // itself.
                            val observer = object: ObjectAdapter.DataObserver(){
                                override fun onChanged() {
                                    if(startWatchingTargetVideoId < 0L) {
                                        setupWatchingOption(isContinueWatching = false)
                                    }
                                    else{
                                        detailsOverviewRow.notifyActionsChanged()
                                    }
                                    firstPlayableRow.typedAdapter.unregisterObserver(this)
                                }
                            }
                            firstPlayableRow.typedAdapter.registerObserver(observer)
                        } else {
                            // If no row has videos, immediately trigger actions changed
                            detailsOverviewRow.notifyActionsChanged()
                        }
                    }
                    newItemList.addAll(newListRows)
                }
                // Rows are returned through segmentedItems, and items stays null.
                ItemListPage(count = result.count, total = result.total, items = newItemList)
            }
        }
    }

    // region Public Methods

    /**
     * Gets the first video from the items
     */
    fun getFirstVideoOrNull(): Video? {
        // Only ItemArrayAdapter rows are searched, so the extras row is skipped.
        return items
            .filterIsInstance<ListRow>()
            .mapNotNull { it.adapter as? ItemArrayAdapter }
            .flatMap { it.items }
            .firstOrNull { item -> item is Video } as? Video
    }

    /**
     * This is false until the first page arrives, and also in videos mode, where the inner row
     * adapter does its own paging.
     */
    override fun hasNextPage(): Boolean = hasVideosRow == false && super.hasNextPage()

    /**
     * Prepends the details overview row to the given rows
     */
    override fun setItems(itemList: List<Row>, diffCallback: DiffCallback<Row>?) {
        // Add the item details overview row to the data set
        itemList?.let { items ->
            val mutableItems = ArrayList<Row>(items.size + 1).apply {
                // The overview row is always at index 0, so row indices elsewhere are shifted by
                // one.
                add(detailsOverviewRow)
                addAll(items)
            }
            super.setItems(mutableItems, diffCallback)
        }
        fetchEnqueuedIndexes()
    }

    override fun addAll(index: Int, items: kotlin.collections.Collection<Row>) {
        super.addAll(index, items)
        fetchEnqueuedIndexes()
    }

    /** Rows whose content was asked for before they were added load once they are. */
    private fun fetchEnqueuedIndexes() {
        fetchQueue.toList().also { fetchQueue.clear() }.forEach { loadContentForRowAt(it) }
    }

    override fun getPlaceHolder(): ListRow {
        //this adapter only shows real rows, so it has no placeholder
        throw Exception("Should not have placeholder for ${this.javaClass.name}")
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val index = indexOf(row)

        val itemRowAdapter = (row as? ListRow)?.adapter as? ItemArrayAdapter

        // This fetches when half a page or less of rows remains below the selection. For example,
        // with pageSize 10, size 20 and index 14, 20 - 15 = 5 <= 5, so the next page is fetched.
        if(hasNextPage() && size() - (index + 1) <= pageSize/2)
        {
            fetchNextPage()
        }

        // Lazy loading, doubling the look-ahead when at the first row
        val maxIndex = index + (if (index == 0) 2 else 1) * VISIBLE_THRESHOLD
        // This loads each row's first page ahead of the selection. For example, at index 0 with
        // VISIBLE_THRESHOLD 5, maxIndex is 10, so rows 1 to 10 are requested.
        // Indices not yet present (rows still on their way) are queued in fetchQueue.
        for (i in lastRowContentFetchedIndex until maxIndex) { loadContentForRowAt(i + 1) }

        itemRowAdapter?.let {
            val innerRowIndex = it.indexOf(item)
            if(it.hasNextPage() && it.size() - (innerRowIndex + 1) <= it.pageSize/2){
                it.fetchNextPage()
            }
        }
    }


    // endregion

    // region Private Methods
    private fun loadContentForRowAt(index: Int) {
        if (index >= size()) {
            // Defer content loading for the row when it will be added to the data set
            fetchQueue.add(index)
        } else if (index > lastRowContentFetchedIndex || index == 0) {
            val row = get(index) as ListRow
            val adapter = row.adapter as? ItemArrayAdapter ?: return

            // Only a row that has never been fetched and is not fetching starts its first page, so
            // repeated selections do not duplicate requests.
            if(adapter.currentPage == 0 && adapter.isFetching.not()) {
                adapter.fetchNextPage()
                lastRowContentFetchedIndex = index
            }
        }
    }

    /**
     * Only ItemArrayAdapter rows are disposed here.
     */
    override fun dispose() {
        // Dispose of the adapters of all ListRows, skipping the overview row
        items.mapIndexed { index, _ ->
            if (index == 0) return@mapIndexed
            ((get(index) as ListRow).adapter as? ItemArrayAdapter)?.dispose()
        }

        super.dispose()
    }

    /**
     * Converts a [Collection] to a [CollectionListRow]
     */
    internal fun toCollectionListRow(collection: tv.vhx.api.models.collection.Collection): CollectionListRow<ItemArrayAdapter> {
        val itemRowAdapter = ItemArrayAdapter(
            collection,
            multipleResultsAutoPageSize = true,
            itemCardPresenter = CardPresenter(),
            pageSize = VimeoOTTApiClient.settings.collectionsPageSize
        )
        // The total comes from the collection itself, so the row knows its size before any content
        // is fetched. Content is loaded later by loadContentForRowAt.
        itemRowAdapter.setTotalItems(collection.itemsCount)
        return CollectionListRow(
            collection,
            HeaderItem(collection.id, collection.name),
            itemRowAdapter
        )
    }

    /**
     * Enables the continue or start watching action; restart is enabled only for movies that can be continued
     */
    internal fun setupWatchingOption(isContinueWatching: Boolean){
        // Continue and Start watching are always enabled opposite to each other. Start over is enabled
        // only for a MOVIE collection that has a resume video.
        detailsOverviewRow.run{
            setupAction(ItemDetailsOverviewRow.ACTION_CONTINUE_WATCHING, visible = isContinueWatching)
            setupAction(ItemDetailsOverviewRow.ACTION_START_WATCHING, visible = !isContinueWatching)
            val collection = item as? Collection
            val showStartOver = collection?.type == CollectionType.MOVIE && isContinueWatching
            setupAction(ItemDetailsOverviewRow.ACTION_START_OVER, visible = showStartOver)
            notifyActionsChanged()
        }
    }

    internal fun updateContinueWatching(): Completable{
        return collectionApiClient
            .resume()
            .observeOn(AndroidSchedulers.mainThread())
            .map { resumePage -> resumePage.items.filterIsInstance<Video>() }
            .doOnSuccess { resumeList ->
                resumeList.firstOrNull()?.let{
                    startWatchingTargetVideoId = it.id
                    setupWatchingOption(isContinueWatching = true)
                }
            }
            .observeOn(Schedulers.io())
            .ignoreElement() //in the end, we can ignore the result, which is already used
    }

    // endregion

    companion object {
        // region Internal Class Information
        private const val VISIBLE_THRESHOLD = 5
        // endregion
    }
}
