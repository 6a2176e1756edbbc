/*
 * Shows a paged list of Listable entries, each an item or an empty-state marker, and appends one
 * loader row while a refresh is running. View types are layout ids, so the type picked in
 * getItemViewType is inflated directly in onCreateViewHolder. isPurchasesAdapter switches the
 * analytics screen and the empty-state art and text. The screen and onItemActionCallback are
 * handed to each item holder when it is created, so both should be set before rows are first laid
 * out.
 */
package tv.vhx.lists

import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.atomic.AtomicBoolean

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.Item
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.asInt
import tv.vhx.extension.inflate
import tv.vhx.permission.PermissionManager
import tv.vhx.util.Device

/**
 * [RecyclerView.Adapter] that can display a [Item] or a [View].
 */
class UserListAdapter(private val actionListener: ActionListener) : PagedListAdapter<Listable, RecyclerView.ViewHolder>(DiffItemCallback()) {

    companion object {
        /**
         * Each view type is also the layout to inflate for it.
         */
        val TYPE_LOADER = R.layout.cell_loading
        val TYPE_EMPTY = R.layout.empty_list_layout
        val TYPE_ITEM = R.layout.phone_collection_item_layout
        val TYPE_ITEM_TABLET = R.layout.tablet_collection_item_layout
    }

    var isPurchasesAdapter = false

    var onItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null

    private var isRefreshing = AtomicBoolean(false)

    private val screen: Screen
        get() = if (isPurchasesAdapter) Screen.PURCHASES else Screen.MY_LIST

    /**
     * Every method has an empty default, so implementers override only the actions they handle.
     */
    interface ActionListener : EmptyListViewHolder.ActionListener {
        fun removeFromMyList(position: Int, vhxId: Long) {}
        fun shareItem(video: Item) {}
        fun downloadItem(vhxId: Long) {}
        fun onItemSelected(view: View, vhxId: Long) {}
    }

    class DiffItemCallback : DiffUtil.ItemCallback<Listable>() {

        /**
         * Entries of different classes never match. Any two empty states match. Two items match
         * when their ids are equal.
         */
        override fun areItemsTheSame(oldItem: Listable, newItem: Listable): Boolean {
            if (oldItem::class != newItem::class) {
                return false
            }
            return if (oldItem is Listable.EmptyState) {
                true
            } else {
                oldItem as Listable.Item
                newItem as Listable.Item
                return oldItem.item.id == newItem.item.id
            }
        }

        /**
         * DiffUtil asks this only after areItemsTheSame held, so both entries share a class here
         * and the casts hold. Items are compared with equals.
         */
        override fun areContentsTheSame(oldItem: Listable, newItem: Listable): Boolean {
            if (oldItem is Listable.EmptyState) {
                return true
            } else {
                oldItem as Listable.Item
                newItem as Listable.Item
                return oldItem.item == newItem.item
            }
        }

    }

    /**
     * With 10 paged entries and a refresh running, this gives 11, and the loader sits at position
     * 10.
     */
    override fun getItemCount(): Int = super.getItemCount() + hasExtraRow().asInt()

    override fun getItemViewType(position: Int): Int {
        // The loader is checked first because its position lies past the paged list, so getItem
        // must not be called for it.
        return if (isRefreshing.get() && position == itemCount - 1) {
            TYPE_LOADER
        } else if (getItem(position) is Listable.EmptyState) {
            TYPE_EMPTY
        } else if (Device.getType() == Device.Type.PHONE) {
            TYPE_ITEM
        } else {
            TYPE_ITEM_TABLET
        }
    }

    private fun hasExtraRow(): Boolean {
        return isRefreshing.get()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADER ->
                LoaderViewHolder(parent.inflate(viewType))
            TYPE_EMPTY ->
                EmptyListViewHolder(parent.inflate(viewType), actionListener)
            else -> {
                // The holder keeps the screen and callback it gets here. Later changes to either
                // do not reach holders that already exist.
                VHXListItemHolder(parent.inflate(viewType), null, screen).also {
                    it.setOnItemActionCallback(onItemActionCallback)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Permission is read again on every bind, so a rebind shows its current state.
        val hasPermission = PermissionManager.hasPermission()
        when (getItemViewType(position)) {
            TYPE_EMPTY -> {
                if (isPurchasesAdapter) {
                    (holder as? EmptyListViewHolder)
                        ?.bind(R.drawable.ic_empty_purchased, R.string.library_purchases_empty_state_message_text, hasPermission)
                } else {
                    val isLoggedIn = VHXApplication.preferences.isLoggedIn
                    // A logged-in user without permission sees the not-subscribed message instead
                    // of the plain empty message.
                    val messageId = if (isLoggedIn && !hasPermission) {
                        R.string.library_my_list_not_subscribed_message_text
                    } else {
                        R.string.library_my_list_empty_state_message_text
                    }

                    (holder as? EmptyListViewHolder)
                        ?.bind(R.drawable.ic_mylist, messageId, hasPermission)
                }
            }
            TYPE_ITEM, TYPE_ITEM_TABLET -> {
                val item = getItem(position) as Listable.Item
                (holder as? VHXListItemHolder)?.bind(item.item)
            }
        }
    }

    /**
     * The loader row is ignored here. The list counts as empty when it has no entries or its first
     * entry is the empty state.
     */
    fun isEmpty(): Boolean = super.getItemCount() == 0 || getItemViewType(0) == TYPE_EMPTY

    /**
     * The extra row tracks the refresh flag, so a change adds or removes the loader at the
     * position just past the paged entries. For example, with 5 entries, turning refreshing on
     * inserts at position 5.
     */
    fun setIsRefreshing(isRefreshing: Boolean) {
        val wasRefreshing = this.isRefreshing.get()
        val wasExtraRow = hasExtraRow()

        this.isRefreshing.set(isRefreshing)

        val isExtraRow = hasExtraRow()
        if (wasExtraRow != isExtraRow) {
            if (wasExtraRow) {
                notifyItemRemoved(super.getItemCount())
            } else {
                notifyItemInserted(super.getItemCount())
            }
        } else if (isExtraRow && wasRefreshing != isRefreshing) {
            notifyItemChanged(itemCount - 1)
        }
    }

    private class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
