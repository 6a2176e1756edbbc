package tv.vhx.tv.utils

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R

/**
 * A card grid of four columns whose first row starts below the screen's title.
 */
class TvCustomTopPaddingGridPresenter : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {

    init {
        numberOfColumns = 4
    }

    override fun initializeGridViewHolder(vh: ViewHolder) {
        super.initializeGridViewHolder(vh)
        vh.gridView.run {
            setPadding(paddingLeft, resources.getDimensionPixelSize(R.dimen.tv_grid_top_padding), paddingRight, paddingBottom)
        }
    }
}
