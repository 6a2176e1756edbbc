/*
 * Holds one ItemArrayAdapter per results row and watches each row's network state through one
 * shared observer. setupSearchDataSources replaces the rows for a new query, and refresh clears
 * the shown rows and starts every row loading. Once every row has settled, updateState folds their
 * states into searchState: any failure gives ERROR; otherwise the rows that found items are shown
 * and the state becomes RESULTS or NO_RESULTS. onItemSelected then loads more of a row as the
 * selection moves along it.
 */
package tv.vhx.tv.home.search

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import tv.vhx.R
import tv.vhx.VHXApplication
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.getProductApiClient

/**
 * The search results: a videos row and a collections row, each paged from the server, and only those
 * rows that found something. [searchState] follows the last query's first pages.
 */
class TvSearchAdapter : TypedArrayAdapter<ListRow>(ListRowPresenter()) {

    /**
     * refresh sets SEARCHING; only updateState sets the other values.
     */
    enum class SearchState { SEARCHING, RESULTS, NO_RESULTS, ERROR }

    val searchState = MutableLiveData<SearchState>()
    var lastQuery: String? = null
        private set

    private val rowAdapters = ArrayList<ItemArrayAdapter>()
    private val rows = ArrayList<ListRow>()
    /**
     * One observer serves every row. It doesn't look at which row changed, and it recomputes from
     * all of them.
     */
    private val stateObserver = Observer<NetworkState> { updateState() }

    fun setupSearchDataSources(query: String) {
        lastQuery = query
        // Old rows are disposed and unhooked before they are dropped; an observer added with
        // observeForever stays attached until it is removed.
        rowAdapters.forEach {
            it.dispose()
            it.networkState.removeObserver(stateObserver)
        }
        rowAdapters.clear()
        rows.clear()
        // This only builds the rows; nothing loads until refresh.
        addRow(TvSearchFragment.VIDEOS_ROW.toLong(), VHXApplication.getString(R.string.general_item_detail_video_plural_text)) { page ->
            getProductApiClient().searchForVideos(query, page)
        }
        addRow(TvSearchFragment.COLLECTIONS_ROW.toLong(), VHXApplication.getString(R.string.search_collections_row_title_tv_text)) { page ->
            getProductApiClient().searchCollections(query, page)
        }
    }

    private fun addRow(id: Long, title: String, source: (Int) -> Single<out ItemListPage<out Item>>) {
        // The row's id and title go into a Collection given to the adapter, along with the
        // configured collections page size.
        val adapter = ItemArrayAdapter(Collection(id = id, name = title), false, CardPresenter(), VimeoOTTApiClient.settings.collectionsPageSize)
        adapter.dataSource = source
        adapter.networkState.observeForever(stateObserver)
        rowAdapters.add(adapter)
        rows.add(ListRow(id, HeaderItem(id, title), adapter))
    }

    fun refresh() {
        setItems(emptyList(), null)
        searchState.value = SearchState.SEARCHING
        rowAdapters.forEach {
            // Set to LOADING before the refresh. That change triggers updateState, which then
            // waits for this row rather than reading a finished state left from the previous
            // query.
            it.networkState.value = NetworkState.LOADING
            it.refresh()
        }
    }

    private fun updateState() {
        val states = rowAdapters.map { it.networkState.value }
        searchState.value = when {
            states.any { it?.status == NetworkState.Status.FAILED } -> SearchState.ERROR
            // If any row is still loading or has no state yet, the return leaves updateState
            // before searchState is assigned.
            states.any { it?.status != NetworkState.Status.SUCCESS } -> return
            else -> {
                // Rows with no items are left out, so if only collections match, just that row
                // shows.
                setItems(rows.filter { it.adapter.size() > 0 }, null)
                if (size() > 0) SearchState.RESULTS else SearchState.NO_RESULTS
            }
        }
    }

    /** Asks for a row's next page when the selection comes near its end. */
    fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: ListRow?) {
        val adapter = row?.adapter as? ItemArrayAdapter ?: return
        // Example: with a page size of 20 and 20 items loaded, selecting index 9 leaves 10 items
        // after it, which is at most 10, so the next page is fetched. At index 8, 11 remain and
        // nothing is fetched.
        if (adapter.hasNextPage() && adapter.size() - (adapter.indexOf(item) + 1) <= adapter.pageSize / 2) {
            adapter.fetchNextPage()
        }
    }
}
