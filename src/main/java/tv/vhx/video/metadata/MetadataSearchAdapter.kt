/*
 * Shows paged search results as item cells and can append one loading cell after them. A shared
 * showLoading flag drives getItemCount, getItemViewType and getItem together, so while it is set
 * the last position is the loading cell. showLoadingItem and hideLoadingItem flip the flag and
 * notify the insertion or removal. View types are the layout resource ids themselves, which
 * onCreateViewHolder inflates directly.
 */
package tv.vhx.video.metadata

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicBoolean
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.Item
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.asInt
import tv.vhx.extension.inflate
import tv.vhx.tvod.LoaderViewHolder
import tv.vhx.util.Device

class MetadataSearchAdapter(private val onItemClickListener: (Item) -> Unit)
    : PagedListAdapter<Item, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    private val layoutRes = when (Device.type) {
        Device.Type.PHONE -> CELL_PHONE
        else              -> CELL_TABLET
    }

    private val showLoading = AtomicBoolean(false)

    private fun isLoadCellPosition(position : Int) : Boolean {
        return position == itemCount - 1 && showLoading.get()
    }

    companion object {
        private val CELL_LOADING = R.layout.cell_loading
        private val CELL_PHONE   = R.layout.phone_collection_item_layout
        private val CELL_TABLET  = R.layout.tablet_collection_item_layout

        /**
         * Rows count as the same item when ids match, and they are rebound only when the two items
         * are not equal.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Item>() {
            override fun areItemsTheSame(oldItem : Item, newItem : Item) : Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem : Item, newItem : Item) : Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : RecyclerView.ViewHolder {
        return when (viewType) {
            CELL_LOADING -> LoaderViewHolder(parent.inflate(viewType))
            else -> VHXListItemHolder(parent.inflate(viewType), null, Screen.METADATA_SEARCH, true).also {
                // Only Selected actions reach onItemClickListener; every other action is dropped.
                it.setOnItemActionCallback { action ->
                    if (action is VHXListItemHolder.ItemAction.Selected) {
                        onItemClickListener.invoke(action.item)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position : Int) : Int {
        return if (isLoadCellPosition(position)) CELL_LOADING else layoutRes
    }

    override fun getItem(position : Int) : Item? {
        // The loading position lies past the end of the paged list, so this returns null instead
        // of asking super for it.
        return if (isLoadCellPosition(position)) null else super.getItem(position)
    }

    override fun onBindViewHolder(holder : RecyclerView.ViewHolder, position : Int) {
        when (getItemViewType(position)) {
            CELL_PHONE,
            CELL_TABLET -> {
                getItem(position)?.let {
                    (holder as VHXListItemHolder).bind(it, false)
                }
            }
            else -> Unit
        }
    }

    override fun getItemCount()
            = super.getItemCount() + showLoading.get().asInt()

    fun showLoadingItem() {
        showLoading.set(true)
        // the loading cell is now the last position
        notifyItemInserted(itemCount - 1)
    }

    fun hideLoadingItem() {
        showLoading.set(false)
        // With 10 paged items, showing the loader inserts at 10 and the count becomes 11. Hiding
        // it removes position 10, because once the flag is cleared itemCount is back to 10, which
        // is the old loading index.
        notifyItemRemoved(itemCount)
    }
}
