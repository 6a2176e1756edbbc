/*
 * Shows a purchase's videos in a RecyclerView, with a purchase info header at position 0, one cell
 * per item after it (tablet or phone layout by Device.type), and a loader row while the paging
 * state is Loading. Pages are fetched in executePageRequest from the purchase API and reported
 * back to the PageRequest on the main thread, and every page update redraws the whole list. The
 * header's start-watching action and item selections go out through onPurchaseActionListener.
 * Request subscriptions share one CompositeDisposable, which is cleared on detach.
 */
package tv.vhx.tvod

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.addToContainer
import tv.vhx.extension.asInt
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.adapters.pagination.VHXSortedPaginatedAdapter

class PurchaseAdapter(private val purchase: Purchase) : VHXSortedPaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    /**
     * Stays -1 until a page succeeds, then holds the server's page.total.
     */
    override var totalItems: Int = -1
    private val disposables: CompositeDisposable = CompositeDisposable()

    private val isLoading: Boolean
        get() = state is PaginatedAdapter.State.Loading

    /**
     * With no items yet, the loader takes position 0 and no header is shown; otherwise it follows
     * the header and items, e.g. 3 items puts it at 4. It is -1 when not loading.
     */
    private val loadingIndex: Int
        get() = if (isLoading) { if (items.isEmpty()) 0 else items.size + 1 } else -1

    var onFetchItemsSuccess: (() -> Unit)? = null
    var onPurchaseActionListener: ((PurchaseActionType) -> Unit)? = null

    companion object {
        private val CELL = R.layout.phone_collection_item_layout
        private val CELL_TABLET = R.layout.tablet_collection_item_layout
        private val INFO = R.layout.purchase_info_detail_view
        private val LOADING = R.layout.cell_loading
    }

    /**
     * Only StartWatching is handled: it selects index 0 with the full item list. Other actions are
     * ignored.
     */
    private val purchaseInfoActionListener: (View, Int, PurchaseActionType) -> Unit = { view, _, action ->
        when (action) {
            PurchaseActionType.StartWatching -> { onPurchaseActionListener?.invoke(PurchaseActionType.SelectedItem(view, 0, items)) }
            else -> { }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // View types are the layout resource ids themselves, so inflate(viewType) picks the
            // layout directly.
            LOADING ->
                LoaderViewHolder(parent.inflate(viewType))
            INFO ->
                PurchaseInfoViewHolder(
                    parent.inflate(viewType),
                    purchaseInfoActionListener
                )
            else ->
                VHXListItemHolder(
                    parent.inflate(viewType),
                    purchase.id,
                    Screen.COLLECTION_DETAIL
                )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VHXListItemHolder -> {
                // Subtracts one for the header row; getOrNull leaves the holder unbound if the
                // position has no item.
                val itemPosition = position - 1
                val item = items.getOrNull(itemPosition)
                item?.let {
                    holder.bind(
                        item,
                        itemPosition == items.size - 1
                    )
                    holder.itemView.tag = itemPosition
                    holder.setOnItemActionCallback {
                        if (it is VHXListItemHolder.ItemAction.Selected) {
                            // The index is looked up with indexOf when the click happens, not
                            // taken from the bound position, so it is -1 if the item has left the
                            // list.
                            onPurchaseActionListener?.invoke(
                                PurchaseActionType.SelectedItem(
                                    holder.itemView,
                                    items.indexOf(it.item),
                                    items
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The header counts only when items exist; e.g. 3 items while loading gives 4 + 1 = 5
        // rows.
        val baseItemCount = if (items.isEmpty()) 0 else items.size + 1
        return baseItemCount + (loadingIndex >= 0).asInt()
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked before the header case so that, with no items yet, position 0 shows the
            // loader rather than the info view.
            position == loadingIndex -> LOADING
            position == 0 -> INFO
            else -> {
                when (Device.type) {
                    Device.Type.TABLET -> CELL_TABLET
                    else -> CELL
                }
            }
        }
    }

    override fun executePageRequest(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        VimeoOTTApiClient.PurchaseApiClient
            .videos(purchase.id, purchase.videosUrl ?: "", pageRequest.page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog(it.message ?: "")
                    pageRequest.failed()
                },
                onSuccess = { page ->
                    // Setting total items
                    this.totalItems = page.total
                    // Returning items
                    page.items
                        .takeIf { it.isNotEmpty() || page.total <= 0 }
                        ?.let {
                            if (page.total <= 0) { onFetchItemsSuccess?.invoke() }
                            pageRequest.success(it)
                        } ?: pageRequest.failed()
                })
            .addToContainer(disposables)
    }

    /**
     * A timed-out page is reported as NetworkError; the request itself is not marked failed here.
     */
    override fun onRequestTimeout(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        onPurchaseActionListener?.invoke(PurchaseActionType.NetworkError)
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        // Redraws everything regardless of page, startIndex and size.
        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear disposes in-flight requests but keeps the container usable if the adapter is
        // attached again.
        disposables.clear()
    }
}
