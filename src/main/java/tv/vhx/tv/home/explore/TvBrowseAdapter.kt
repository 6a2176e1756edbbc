/*
 * Turns the branded product's collections into Leanback list rows, one page at a time. Each row
 * holds its own item adapter whose first page is fetched lazily. The paged base class calls
 * dataSource for each page. Every row-insertion override then drains fetchQueue, so a content
 * request made before its row existed is replayed once the row arrives. lastRowContentFetchedIndex
 * and hiddenCollections are shared with the row fragment and reset together by refresh.
 */
package tv.vhx.tv.home.explore

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.branded.BrandedManager
import tv.vhx.tv.home.explore.featured.FeaturedCardPresenter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.PagedTypedArrayAdapter

class TvBrowseAdapter constructor() : PagedTypedArrayAdapter<ListRow>(
        usePlaceholder = false,
        pageSize = VimeoOTTApiClient.settings.browsePageSize,
        presenter = TvBrowseListRowPresenter()
) {

    private val product: Product = BrandedManager.getBrandedProduct()

    internal val productApiClient = VimeoOTTApiClient.product(product = product)

    private val cardPresenter : CardPresenter = CardPresenter(true)
    private val featuredCardPresenter = FeaturedCardPresenter()
    /**
     * Running count of collections hidden across all pages loaded since the last refresh; it is
     * subtracted from the total each page reports.
     */
    internal var hiddenCollections = 0

    var lastRowContentFetchedIndex: Int = 0

    // Slugs of the collections that are not shown as browse rows
    internal val hiddenElementsSlug: HashSet<String> = HashSet()
    init {
        val continueWatchingSlug = VHXApplication.getString(R.string.resume_slug)
        hiddenElementsSlug.add(continueWatchingSlug)
        val myListSlug = VHXApplication.getString(R.string.my_list_slug)
        hiddenElementsSlug.add(myListSlug)
    }


    /**
     * Row indexes asked for before their rows were inserted; the linked set keeps request order
     * and drops duplicates.
     */
    private var fetchQueue = linkedSetOf<Int>()

    init {
        // Each page of the product's collections, without the hidden ones, as rows
        dataSource = { page ->
            productApiClient.items(page)
                    .map { collectionPage ->
                        val collections = collectionPage.items
                        val visibleCollections = collections.filterNot { hiddenElementsSlug.contains(it.slug) }
                        // The count is cumulative. If page one hides 2 of its collections and
                        // reports a total of 30, the total becomes 28; if page two hides 1 more,
                        // it becomes 27.
                        hiddenCollections += collections.size - visibleCollections.size
                        ItemListPage(collectionPage.count, collectionPage.total - hiddenCollections, collectionPage.links, visibleCollections.map { toListRow(it) })
                    }
        }
    }

    override fun setItems(itemList: List<ListRow>, callback: DiffCallback<ListRow>?) {
        super.setItems(itemList, callback)
        fetchEnqueuedIndexes()
    }

    override fun add(item: ListRow) {
        super.add(item)
        fetchEnqueuedIndexes()
    }

    override fun add(index: Int, item: ListRow) {
        super.add(index, item)
        fetchEnqueuedIndexes()
    }

    override fun addAll(index: Int, items: Collection<ListRow>) {
        super.addAll(index, items)
        fetchEnqueuedIndexes()
    }

    override fun getPlaceHolder(): ListRow {
        throw Exception("Should not have placeholder for ${javaClass.name}")
    }

    override fun refresh() {
        // Reset here so the old rows' hidden count and fetch progress don't carry into the
        // reloaded pages.
        hiddenCollections = 0
        lastRowContentFetchedIndex = 0
        fetchQueue.clear()

        super.refresh()
    }

    private fun fetchEnqueuedIndexes() {
        if (fetchQueue.isNotEmpty()) {
            // The set is copied and cleared before the loop because loadContentForRowAt re-adds
            // any index still beyond size(), which would otherwise modify the set while it is
            // being iterated.
            val queuedIndexes = fetchQueue.toList()
            fetchQueue.clear()
            queuedIndexes.forEach { loadContentForRowAt(it) }
        }
    }

    internal fun toListRow(collection: tv.vhx.api.models.collection.Collection) : ListRow {

        // Each row starts with 9 placeholder cards and shows the view-all card; a featured collection's
        // row is of featured cards, without it.
        val itemAdapter = ItemArrayAdapter(collection, multipleResultsAutoPageSize = true, itemCardPresenter = if (collection.isFeatured) featuredCardPresenter else cardPresenter, pageSize = 9)
        if (!collection.isFeatured) itemAdapter.setupViewAllCard(numOfPlaceHolderCards = LAST_INDEX_UNTIL_VIEW_MORE)

        // Row and header both take the collection id, which the fragment's getParent uses to find
        // the row again.
        val header = HeaderItem(collection.id, collection.name)
        return ListRow(collection.id, header, itemAdapter)
    }

    /**
     * Content is requested at most once per row. An index at or below lastRowContentFetchedIndex
     * is skipped unless it is 0, and a row whose adapter already has a page or a fetch in flight
     * is left alone.
     */
    fun loadContentForRowAt(index: Int) {

        if (index >= size()) {
            // Collection/Row at index not yet inserted into index
            fetchQueue.add(index)
        } else if (index > lastRowContentFetchedIndex || index == 0) {
            val row = get(index)

            (row.adapter as ItemArrayAdapter).let { collectionItemsAdapter ->
                // Fetch next page for collection in row if not previously fetched/fetching
                if (collectionItemsAdapter.currentPage == 0 && !collectionItemsAdapter.isFetching) {
                    collectionItemsAdapter.fetchNextPage()
                    lastRowContentFetchedIndex = index
                }
            }
        }
    }

    companion object {
        internal const val LAST_INDEX_UNTIL_VIEW_MORE = 9
    }
}
