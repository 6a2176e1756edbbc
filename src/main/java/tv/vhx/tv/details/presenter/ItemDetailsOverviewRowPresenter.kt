/*
 * Lays out the full-width details overview row with custom description and thumbnail presenters
 * and a custom layout resource. The base class's handling of state changes and logo layout is
 * replaced by empty overrides. On each overview-frame layout, the description view is stretched to
 * the thumbnail's on-screen height when the space under its body is too small for the actions.
 */
package tv.vhx.tv.details.presenter

import android.graphics.Rect
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import tv.vhx.R

class ItemDetailsOverviewRowPresenter : FullWidthDetailsOverviewRowPresenter(ItemDetailsDescriptionPresenter(), ItemThumbnailPresenter()) {

    /**
     * Left empty so that no base-class reaction to state changes runs.
     */
    override fun onStateChanged(viewHolder: ViewHolder?, oldState: Int) {}
    override fun onLayoutLogo(viewHolder: ViewHolder, oldState: Int, logoChanged: Boolean) {}

    override fun onLayoutOverviewFrame(holder: ViewHolder, oldState: Int, logoChanged: Boolean) {

        val detailsDescriptionViewHolder = holder.detailsDescriptionViewHolder

        if (detailsDescriptionViewHolder is ItemDetailsDescriptionPresenter.DetailsDescriptionViewHolder) {
            val view = detailsDescriptionViewHolder.view
            val actionsHeight = view.resources.getDimension(R.dimen.tv_details_actions_height)

            detailsDescriptionViewHolder.body?.let { body ->
                val bodyVisibleRectBounds = Rect()
                body.getGlobalVisibleRect(bodyVisibleRectBounds)

                // Get Thumbnail's boundaries
                val thumbnailVisibleRectBounds = Rect()
                holder.logoViewHolder.view.getGlobalVisibleRect(thumbnailVisibleRectBounds)

                // If detailsDescription body is visible, the space below the body view and the thumbnail bottom is less than the actions height
                if (bodyVisibleRectBounds.bottom > 0 && thumbnailVisibleRectBounds.bottom - bodyVisibleRectBounds.bottom < actionsHeight) {
                    // Example: thumbnail bottom 600, body bottom 560 and actions height 80 give a
                    // gap of 40, which is under 80, so the description takes the thumbnail's
                    // visible height.
                    detailsDescriptionViewHolder.view.layoutParams.height = thumbnailVisibleRectBounds.height()
                    detailsDescriptionViewHolder.view.requestLayout()
                }
            }
        }
    }

    override fun getLayoutResourceId(): Int =
        R.layout.tv_custom_details_overview

}
