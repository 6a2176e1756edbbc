/*
 * Hosts the TV home screen as a browse fragment whose headers list Search, Explore, Library and
 * Settings pages, with a divider before Settings. A factory registered in onCreate turns each
 * PageRow into its page fragment by header id. The rows are built lazily when setupUiElements
 * first assigns the adapter, which also installs a transition listener that reports the selected
 * page to analytics. The same report runs when the fragment is shown again, and setSelectedTab
 * switches pages by header id.
 */
package tv.vhx.tv.home

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.home.explore.TvBrowseRowsFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded

class TvHomeFragment : BrowseSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    companion object {
        /**
         * Header ids shared by createRows, the fragment factory and the analytics switch, so they
         * must stay distinct.
         */
        const val SEARCH_FRAGMENT_ID = 0L
        const val EXPLORE_FRAGMENT_ID = 1L
        const val LIBRARY_FRAGMENT_ID = 2L
        const val SETTINGS_FRAGMENT_ID = 3L

        /**
         * Returned by findRowPosition when no row has the requested header id.
         */
        const val TAB_NOT_FOUND = -1
    }

    private val fragmentAdapter by lazy { MainFragmentAdapter(this) }
    /**
     * The browse transition listener is registered inside this lazy block, so it is set once, on
     * first access.
     */
    private val rowsAdapter: ArrayObjectAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter()).also {
            it.addAll(0, createRows())
            setBrowseTransitionListener(object : BrowseTransitionListener() {
                override fun onHeadersTransitionStop(withHeaders: Boolean) {
                    super.onHeadersTransitionStop(withHeaders)
                    sendScreenEvent()
                }
            })
        }
    }
    private val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    override fun getMainFragmentAdapter(): MainFragmentAdapter<*> = fragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainFragmentRegistry.registerFragment(PageRow::class.java, PageRowFragmentFactory())
    }

    override fun onCreateHeadersSupportFragment(): HeadersSupportFragment {
        // Aligns the header grid to both edges and, when the selector is a ClassPresenterSelector,
        // adds a presenter for the divider row.
        return LogoHeaderFragment().also {
            (it.presenterSelector as? ClassPresenterSelector)?.addClassPresenter(SettingsDividerRow::class.java, SettingsDividerPresenter())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareEntranceTransition()
        setupUiElements()
        startEntranceTransition()
    }

    override fun onResume() {
        super.onResume()
        homeActivity?.updatePermission()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden.not()) {
            sendScreenEvent()
        }
    }

    /**
     * Row order fixes positions: Search 0, Explore 1, Library 2, divider 3, Settings 4, so
     * position and id differ after the divider.
     */
    private fun createRows(): List<Row> =
            listOf(
                    PageRow(HeaderItem(SEARCH_FRAGMENT_ID, getString(R.string.general_section_search_text))),
                    PageRow(HeaderItem(EXPLORE_FRAGMENT_ID, getString(R.string.general_section_explore_button))),
                    PageRow(HeaderItem(LIBRARY_FRAGMENT_ID, getString(R.string.general_menu_library_text))),
                    SettingsDividerRow(),
                    PageRow(HeaderItem(SETTINGS_FRAGMENT_ID, getString(R.string.settings_title_text)))
            )

    /**
     * Scans the current adapter in order and returns the first row whose header id matches, so
     * SETTINGS_FRAGMENT_ID (3) gives position 4; rows with no header item never match.
     */
    fun findRowPosition(rowId: Long): Int {
        val count = adapter.size()
        for (index in 0 until count) {
            val row = adapter[index] as Row
            if (row.headerItem?.id == rowId) {
                return index
            }
        }

        return TAB_NOT_FOUND
    }

    private fun setupUiElements() {

        if (context != null) {
            enableMainFragmentScaling(false)

            adapter = rowsAdapter

            // Starts on Explore without a smooth scroll to the selection.
            setSelectedPosition(findRowPosition(EXPLORE_FRAGMENT_ID), false)
            startHeadersTransition(true)
            headersState = HEADERS_HIDDEN
            brandColor = Branded.sidebarColor
        }
    }

    /**
     * Sends an event only while headers are hidden and the selected row is a PageRow with one of
     * the four ids; the divider row or any other id sends nothing.
     */
    private fun sendScreenEvent() {
        val position = selectedPosition
        if (position >= 0) {
            if (!isShowingHeaders) {
                (rowsAdapter[position] as? PageRow)?.let { pageRow ->
                    when (pageRow.headerItem.id) {
                        SEARCH_FRAGMENT_ID -> AnalyticsClient.sendScreenEvent(Screen.SEARCH)
                        EXPLORE_FRAGMENT_ID -> AnalyticsClient.sendScreenEvent(Screen.BROWSE)
                        LIBRARY_FRAGMENT_ID -> AnalyticsClient.sendScreenEvent(Screen.LIBRARY)
                        SETTINGS_FRAGMENT_ID -> AnalyticsClient.sendScreenEvent(Screen.SETTINGS)
                        else -> return@let
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a row has the given id.
     */
    fun setSelectedTab(tabId: Long): Boolean {
        val position = findRowPosition(tabId)
        if (!isShowingHeaders) {
            // Show the headers first, then select the row once the transition has started
            startHeadersTransition(true)
            // The result is returned before this delayed selection runs, and nothing is posted if
            // the view is gone.
            view?.postDelayed({ selectedPosition = position }, 450)

            return position != TAB_NOT_FOUND
        } else {
            selectedPosition = position
            return position != TAB_NOT_FOUND
        }
    }

    class LogoHeaderFragment : HeadersSupportFragment() {
        override fun setAlignment(windowAlignOffsetTop: Int) {
            // Ignores the given offset and always aligns the header grid to both window edges.
            verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
        }
    }

    class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        /**
         * Each page fragment is created on first request and then returned again for every later
         * request with the same header id.
         */
        private val searchFragment by lazy { TvSearchFragment() }
        private val browseFragment by lazy { TvBrowseRowsFragment() }
        private val libraryFragment by lazy { TvLibraryFragment() }
        private val settingsFragment by lazy { TvSettingsFragment() }

        override fun createFragment(row: Any): Fragment =
                when ((row as Row).headerItem.id) {
                    SEARCH_FRAGMENT_ID -> searchFragment
                    EXPLORE_FRAGMENT_ID -> browseFragment
                    LIBRARY_FRAGMENT_ID -> libraryFragment
                    SETTINGS_FRAGMENT_ID -> settingsFragment
                    else -> {
                        // Any header id other than the four page ids makes the factory throw.
                        throw Exception("Invalid HeaderItem id")
                    }
                }
    }
}
