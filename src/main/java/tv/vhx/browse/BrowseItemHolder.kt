/*
 * Binds one browse-row cell from a possibly null item. Every view is looked up as optional, so the
 * one holder class serves the regular, featured and see-more layouts. `bind` overwrites every view
 * it finds on each call, so a recycled cell keeps nothing from its last item. `clear` blanks the
 * text, image, progress and click.
 */
package tv.vhx.browse

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import tv.vhx.BaseHolder
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

/**
 * One cell of a browse row: an item (regular or featured card), an empty cell while the row loads, or the
 * see-more cell. A tap is reported with the row and cell positions.
 */
class BrowseItemHolder(
    view: View,
    private val useFeatureLayout: Boolean,
    private val listener: BrowseAdapter.OnActionListener?
) : BaseHolder(view) {

    /**
     * Each view may be absent from a given cell layout, so every use is null-safe.
     */
    private val thumbnail: ImageView? = view.findViewById(R.id.browse_cell_thumbnail)
    private val title: TextView? = view.findViewById(R.id.browse_cell_title)
    private val progress: ProgressBar? = view.findViewById(R.id.browse_cell_progress)
    /**
     * The see-more cell is recognised only by the id of its root view.
     */
    private val isSeeMore = view.id == R.id.see_more

    fun bind(item: Item?, rowPosition: Int, collectionId: Long, isContinueWatching: Boolean) {
        title?.text = item?.name ?: ""
        thumbnail?.let { imageView ->
            val images = item?.additionalImages?.aspectRatio16by6
            // Featured cells prefer the large 16:6 image, then the large thumbnail. Regular cells
            // use the medium thumbnail. Either case falls back to the small thumbnail.
            val url = if (useFeatureLayout) images?.large ?: item?.thumbnail?.large else item?.thumbnail?.medium
            ImageHelper.load(imageView, url ?: item?.thumbnail?.small)
        }
        // The cell of the tapped item is the shared element of the opening screen.
        itemView.findViewById<View>(R.id.browse_cell_collection)?.let {
            // The name combines collection and item ids, so the same item in two rows gets two
            // distinct names. An empty cell gets a null name.
            ViewCompat.setTransitionName(it, item?.let { "${BaseFragment.SHARED_ELEMENT_NAME}_${collectionId}_${it.id}" })
        }
        progress?.apply {
            val percentage = (item as? Video)?.playState?.percentageViewed
            // The bar shows only in the continue-watching row, and only for a video with a play
            // state.
            visibility = if (isContinueWatching && percentage != null) View.VISIBLE else View.GONE
            progressTintList = ColorStateList.valueOf(ThemeManager.getContinueWatchingColor(context))
            this.progress = percentage ?: 0
        }
        decideLock(item?.isLocked == true)

        if (item != null || isSeeMore) {
            itemView.setOnClickListener {
                // `adapterPosition` is the cell's index within its row, and `isContinueWatching`
                // is passed on as `enterFullScreen`.
                listener?.onItemSelected(it, rowPosition, adapterPosition, isContinueWatching)
            }
        } else {
            itemView.setOnClickListener(null)
            // Clearing the listener leaves the view clickable, so clickability is turned off
            // explicitly.
            itemView.isClickable = false
        }
    }

    /**
     * The lock state and the transition name are left as they are.
     */
    fun clear() {
        title?.text = ""
        thumbnail?.setImageDrawable(null)
        progress?.visibility = View.GONE
        itemView.setOnClickListener(null)
    }
}
