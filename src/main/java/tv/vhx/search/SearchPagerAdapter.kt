/*
 * Supplies a two-page pager, videos first and collections second, where each page is a
 * RecyclerView backed by its own SearchAdapter. The adapters exist from the start, so results can
 * be fed to them before the pages are built. instantiateItem creates each RecyclerView, remembers
 * it, and attaches the matching adapter and listener. On tablets the pages use a grid whose column
 * count follows the orientation, and notifyDataSetChanged rebuilds those grids instead of
 * refreshing page content.
 */
package tv.vhx.search

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Device

class SearchPagerAdapter : PagerAdapter() {

    val videoAdapter: SearchAdapter
        get() = adapters[0]

    val collectionAdapter: SearchAdapter
        get() = adapters[1]

    private val isTablet = Device.type == Device.Type.TABLET
    /**
     * One slot per page, null until instantiateItem fills it. The list's size sets the page count.
     */
    private val pagesRecyclerView = mutableListOf<RecyclerView?>(null, null)
    private val adapters = listOf(
        SearchAdapter(R.string.search_no_results_text),
        SearchAdapter(R.string.search_no_results_text)
    )

    var onSearchItemSelectedListener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)? = null

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun getCount(): Int = pagesRecyclerView.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recyclerView = RecyclerView(container.context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView.clipToPadding = false
        // The listener is copied onto the adapter here, so it must be assigned before the page is
        // instantiated to reach that page.
        adapters[position].onSearchItemSelectedListener = onSearchItemSelectedListener
        recyclerView.adapter = adapters[position]
        pagesRecyclerView[position] = recyclerView
        if (isTablet) updateLayoutManager(recyclerView) else recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        container.addView(recyclerView)
        return recyclerView
    }

    /**
     * On phones this does nothing. On tablets it replaces each grid layout manager so the span
     * count matches the current orientation.
     */
    override fun notifyDataSetChanged() {
        if (isTablet) {
            updateLayoutManagers()
        }
    }

    override fun getPageTitle(position: Int): CharSequence =
        when (position) {
            0 -> VHXApplication.getString(R.string.general_item_detail_video_plural_text)
            else -> VHXApplication.getString(R.string.general_item_detail_collection_plural_text)
        }

    private fun updateLayoutManagers() {
        for(recyclerView in pagesRecyclerView) {
            updateLayoutManager(recyclerView)
        }
    }

    private fun updateLayoutManager(recyclerView: RecyclerView?) {
        recyclerView?.let { rv ->
            recyclerView.layoutManager = VHXApplication.context.let {
                val spanCount = if (it.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
                GridLayoutManager(rv.context, spanCount).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(pos: Int): Int {
                            val viewType = rv.adapter?.getItemViewType(pos)
                            // Placeholder rows span the full width while items take one column. In
                            // landscape with 3 spans and 7 items, the items fill rows of 3, 3 and
                            // 1.
                            if(viewType == R.layout.cell_loading || viewType == R.layout.search_cell_message) {
                                return this@apply.spanCount
                            }
                            return 1
                        }
                    }
                }
            }
        }
    }
}
