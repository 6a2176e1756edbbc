/*
 * Holds one browse row and sets it up by which list view its layout contains. When there is no
 * browse_row_list, the featured_collection_view list is used: it gets one-page snapping and a
 * height taken from the screen size. Otherwise the row list and title get side padding, and the
 * list gets a prefetch count. bind stores the row position and tells the adapter its row first. It
 * then either attaches the adapter with a page indicator (featured) or swaps the adapter in and
 * sets the title. setRecycledViewPool lets rows share one view pool.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.util.Device
import tv.vhx.util.SizeHelper

class BrowseRowHolder(itemView: View, var onActionListener: BrowseAdapter.OnActionListener? = null) : BaseHolder(itemView) {

    companion object {
        private const val INITIAL_PRE_FETCH_PHONE = 3
        private const val INITIAL_PRE_FETCH_TABLET = 4
    }

    private var rowList: RecyclerView? = itemView.findViewById(R.id.browse_row_list)
    private val pageIndicator: ScrollingPagerIndicator? = itemView.findViewById(R.id.page_indicator)
    private val title: TextView? = itemView.findViewById(R.id.browse_list_cell_title)
    private val titleWrapper: View? = itemView.findViewById(R.id.browse_row_title_wrapper)
    /**
     * Starts at -1 and is set on each bind.
     */
    var rowPosition = -1

    init {
        val context = itemView.context
        val resources = context.resources

        // A missing browse_row_list means the featured layout is in use.
        if (rowList == null) {
            rowList = itemView.findViewById(R.id.featured_collection_view)
            rowList?.let { rowList ->
                rowList.setHasFixedSize(true)
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(rowList)

                if (SizeHelper.isTablet(context)) {
                    val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    val percentOfWidthPortrait = .84f
                    val percentOfWidth = if (isLandscape) 1f else percentOfWidthPortrait
                    // Tablet height worked through: a bigger screen side of 1280 px gives 480 px,
                    // times 0.84 in portrait is 403 px, or 480 px in landscape.
                    val width = SizeHelper.getBiggerScreenDimension(context) / 2.6666667f
                    rowList.layoutParams.height = (width * percentOfWidth).toInt()
                } else {
                    val percentOfWidth = 1f
                    // Phone height is the smaller screen side times 16/18, so 720 px gives 640 px.
                    rowList.layoutParams.height = (SizeHelper.getSmallerScreenDimension(context) / (18f / 16f) * percentOfWidth).toInt()
                }
            }
        } else {
            val isTablet = SizeHelper.isTablet(context)
            val padding = resources.getDimensionPixelSize(if (isTablet) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding)
            val listMargin = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
            // The list is padded by the row padding minus the item padding, so list padding plus
            // one item's padding equals the title's padding.
            val listPadding = padding - listMargin

            titleWrapper?.setPadding(padding, titleWrapper.paddingTop, padding, titleWrapper.paddingBottom)

            rowList?.let { rowList ->
                rowList.setHasFixedSize(true)
                rowList.setPadding(listPadding, rowList.paddingTop, listPadding, rowList.paddingBottom)
                (rowList.layoutManager as LinearLayoutManager).initialPrefetchItemCount = when (Device.type) {
                    Device.Type.TABLET -> INITIAL_PRE_FETCH_TABLET
                    else -> INITIAL_PRE_FETCH_PHONE
                }
            }
        }

        titleWrapper?.run {
            // Title clicks go through DelayedClickListener, which is given one second in
            // milliseconds and this holder.
            setOnClickListener(DelayedClickListener(titleWrapper, TimeUnit.SECONDS.toMillis(1), this@BrowseRowHolder))
        }
    }

    private fun bindFeaturedRow(adapter: BrowseRowAdapter) = rowList?.run {
        this.adapter = adapter
        // The view cache is sized to the item count, so swiping between pages keeps every page's
        // view cached instead of rebinding it.
        setItemViewCacheSize(adapter.itemCount)

        pageIndicator?.attachToRecyclerView(this)
    }

    private fun bindRow(adapter: BrowseRowAdapter) {
        title?.text = adapter.collection.name
        // With false, views already on screen are kept and rebound by the new adapter rather than
        // all being recycled first.
        rowList?.swapAdapter(adapter, false)
    }

    fun setRecycledViewPool(sharedViewPool: RecyclerView.RecycledViewPool) {
        rowList?.setRecycledViewPool(sharedViewPool)
    }

    fun bind(adapter: BrowseRowAdapter, rowPosition: Int, useFeaturedLayout: Boolean = false) {
        this.rowPosition = rowPosition
        // The adapter learns its row before it is attached to the list.
        adapter.bindAdapterToRow(rowPosition)
        when {
            useFeaturedLayout -> bindFeaturedRow(adapter)
            !useFeaturedLayout -> bindRow(adapter)
        }
    }
}
