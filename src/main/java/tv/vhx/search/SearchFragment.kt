/*
 * Runs each search as two paged queries, one for videos and one for collections, each feeding its
 * own adapter on a pager tab. Submitting a query records it in the recent searches, hides the
 * suggestions and starts both loads at page 1. loadPage then chains each following page from the
 * previous one's success. Every request goes into one CompositeDisposable, so clearing it on a new
 * search, an emptied field or a destroyed view cancels every load still running. Taps on results
 * come back through onSearchItemSelected, which opens a detail screen.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.io.IOException
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.lazyBind
import tv.vhx.util.ClearFocusSearchView
import tv.vhx.video.VideoDetailFragment

/**
 * The Search tab on phones and tablets: a search field, the recent searches while it is empty, and the
 * found videos and collections on two pages.
 */
class SearchFragment : BaseFragment() {

    override val screen: Screen get() = Screen.SEARCH

    private val searchView: ClearFocusSearchView? by lazyBind(R.id.search_view)
    private val tabLayout: TabLayout? by lazyBind(R.id.search_tab_layout)
    private val viewPager: ViewPager? by lazyBind(R.id.search_view_pager)
    private val suggestionsList: RecyclerView? by lazyBind(R.id.search_suggestions)

    /**
     * Built lazily on the first search, from the branded product.
     */
    private val productApiClient by lazy { VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()) }
    private val pagerAdapter = SearchPagerAdapter()
    private var suggestionAdapter: SearchSuggestionAdapter? = null
    /**
     * Holds every pending page request. It is cleared rather than disposed, so it can take new
     * requests after each clear.
     */
    private val searches = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_search, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Result taps reach this fragment through the pager adapter, which hands the listener on
        // to its rows.
        pagerAdapter.onSearchItemSelectedListener = ::onSearchItemSelected
        pagerAdapter.videoAdapter.stage = SearchAdapter.Stage.NO_INPUT
        pagerAdapter.collectionAdapter.stage = SearchAdapter.Stage.NO_INPUT
        viewPager?.adapter = pagerAdapter
        tabLayout?.setupWithViewPager(viewPager)

        // A tapped recent search is put back in the field and submitted, which runs
        // onQueryTextSubmit. A cleared one is removed from storage and from the list, and
        // showSuggestions then hides the list if it has become empty.
        suggestionAdapter = SearchSuggestionAdapter(view.context).apply {
            listener = { result ->
                when (result) {
                    is SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentSelected -> searchView?.setQuery(result.text, true)
                    is SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentCleared -> {
                        RecentSearch.clearRecentSearch(view.context, result.text)
                        remove(result.text)
                        showSuggestions(true)
                    }
                }
            }
            setData(RecentSearch.getRecentSearches(view.context))
        }
        suggestionsList?.layoutManager = LinearLayoutManager(view.context)
        suggestionsList?.adapter = suggestionAdapter
        showSuggestions(true)

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Trimmed so that surrounding spaces don't store a separate recent search; search
                // ignores a query that trims to nothing.
                search(query.trim())
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An emptied field goes back to the greeting and the recent searches.
                if (newText.isBlank()) {
                    // Cancels requests still running, so their pages can't land in the adapters
                    // being cleared here.
                    searches.clear()
                    listOf(pagerAdapter.videoAdapter, pagerAdapter.collectionAdapter).forEach {
                        it.clear()
                        it.stage = SearchAdapter.Stage.NO_INPUT
                        it.notifyDataSetChanged()
                    }
                    showSuggestions(true)
                }
                return true
            }
        })
    }

    private fun search(query: String) {
        if (query.isEmpty()) return
        val context = context ?: return
        // Stored before the request, so a query is remembered even when the search fails; the
        // suggestion list is reloaded to include it.
        RecentSearch.addRecentSearch(context, query)
        suggestionAdapter?.setData(RecentSearch.getRecentSearches(context))
        showSuggestions(false)
        searchView?.clearFocus()

        // Drops the previous query's requests before the new ones are added.
        searches.clear()
        loadPage(pagerAdapter.videoAdapter, 1) { page -> productApiClient.searchForVideos(query, page) }
        loadPage(pagerAdapter.collectionAdapter, 1) { page -> productApiClient.searchCollections(query, page) }
    }

    /** The recent searches cover the results while the field is empty, when there are any. */
    private fun showSuggestions(show: Boolean) {
        suggestionsList?.visibility = if (show && (suggestionAdapter?.itemCount ?: 0) > 0) View.VISIBLE else View.GONE
    }

    /** Loads [page] into [adapter], then the pages after it until the total is reached. */
    private fun loadPage(adapter: SearchAdapter, page: Int, request: (Int) -> Single<ItemListPage<Item>>) {
        // Only the first page resets the adapter and shows the searching state; later pages skip
        // this step.
        if (page == 1) {
            adapter.clear()
            adapter.stage = SearchAdapter.Stage.SEARCHING
            adapter.notifyDataSetChanged()
        }
        // Results are handled on the main thread because they change the adapter. On failure the
        // adapter gets the page number, and an IOException is reported as a network error.
        request(page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listPage ->
                adapter.setData(listPage.items)
                // Another page is requested while the adapter's item count is below the server's
                // total. An empty page ends the chain even if the total says more items remain.
                if (listPage.items.isNotEmpty() && adapter.itemCount < listPage.total) loadPage(adapter, page + 1, request)
            }, { error ->
                adapter.onError(ListReceiverError(isNetworkError = error is IOException, message = error.message), page)
            })
            .addTo(searches)
    }

    /**
     * Videos open their detail screen by id, and collections open with the whole item; any other
     * item type does nothing. The item id also serves as the navigation tag.
     */
    private fun onSearchItemSelected(result: SearchAdapter.SearchItemSelectedResult) {
        when (result) {
            is SearchAdapter.SearchItemSelectedResult.Selected -> {
                val item = result.item
                val fragment = when (item) {
                    is Video -> VideoDetailFragment.newInstance(item.id)
                    is Collection -> CollectionFragment.newInstance(item)
                    else -> return
                }
                homeActivity?.navigateToFragment(fragment, item.id.toString())
            }
            SearchAdapter.SearchItemSelectedResult.NetworkError -> VHXApplication.showToast(R.string.general_no_connection_error)
        }
    }

    /**
     * Requests are cancelled before the view goes away, so no callback touches adapters whose view
     * is gone.
     */
    override fun onDestroyView() {
        searches.clear()
        super.onDestroyView()
    }

    /**
     * Never consumes Back, which leaves it to the activity.
     */
    override fun onBackPressed(): Boolean = false
}
