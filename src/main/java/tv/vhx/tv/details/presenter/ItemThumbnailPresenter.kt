/*
 * Supplies the thumbnail shown in the logo slot of the details overview row. Its view holder is
 * inflated from a thumbnail layout and given elevation on Lollipop and later. It is then bound
 * from the row's item data and cleared on unbind.
 */
package tv.vhx.tv.details.presenter

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.utils.ListItemThumbnailView

class ItemThumbnailPresenter : DetailsOverviewLogoPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val thumbnailLayoutView = LayoutInflater.from(parent.context).inflate(R.layout.view_vhx_list_item_thumbnail_presenter, parent, false)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            thumbnailLayoutView.elevation = 30.0f
        }

        return ViewHolder(thumbnailLayoutView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // The item must be an ItemDetailsOverviewRow; any other type throws ClassCastException
        // here.
        val row = item as ItemDetailsOverviewRow
        (viewHolder.view.findViewById(R.id.listItemThumbnailView) as ListItemThumbnailView).bind(row.itemData, true)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        super.onUnbindViewHolder(viewHolder)
        (viewHolder?.view as? ListItemThumbnailView)?.clear()
    }
}
