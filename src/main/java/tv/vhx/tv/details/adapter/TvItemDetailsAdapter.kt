/*
 * Backs a leanback details screen with a paged list of rows whose first entry is an overview row
 * built from the given item. That row is inserted at index 0 during construction. Placeholders are
 * refused, and the item-selection callback does nothing.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.utils.PagedTypedArrayAdapter

open class TvItemDetailsAdapter(item: Item, presenterSelector: PresenterSelector) :
    PagedTypedArrayAdapter<Row>(false, VimeoOTTApiClient.settings.collectionsPageSize, presenterSelector),
    BaseOnItemViewSelectedListener<Row> {

    /**
     * Throws instead of supplying a row, so any placeholder request from the paged base class
     * fails at runtime.
     */
    override fun getPlaceHolder(): Row = throw Exception("Should not have placeholder for ${javaClass.name}")

    val detailsOverviewRow: ItemDetailsOverviewRow = ItemDetailsOverviewRow(item)

    init {
        this.setPresenterSelector(presenterSelector)
        addItemDetailsOverviewRow(detailsOverviewRow)
    }

    private fun addItemDetailsOverviewRow(item: Row) {
        super.add(0, item)
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
    }
}
