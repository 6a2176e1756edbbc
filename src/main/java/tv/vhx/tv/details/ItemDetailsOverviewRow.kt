/*
 * Builds the details-screen action bar for one item. Each action id doubles as its slot key in a
 * SparseArrayObjectAdapter, so setupAction either fills or clears that slot. notifyActionsChanged
 * decides visibility from the item's type, play state, purchase status, permission and metadata,
 * then calls setupAction for each relevant id. The adapter writes are posted to the UI handler, so
 * they apply asynchronously on that handler.
 */
package tv.vhx.tv.details

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.SparseArrayObjectAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.details.presenter.ItemDetailsOneLineActionPresenter
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.download.manager.productApiClient

class ItemDetailsOverviewRow(val itemData: Item) : DetailsOverviewRow(itemData) {

    /**
     * Each value is converted with toInt() to key the sparse adapter, so the ids must stay
     * distinct and within Int range.
     */
    companion object {
        const val ACTION_CONTINUE_WATCHING = 1L
        const val ACTION_START_WATCHING = 2L
        const val ACTION_START_OVER = 3L
        const val ACTION_TRAILER = 4L
        const val ACTION_TOGGLE_MY_LIST = 5L
        const val ACTION_METADATA = 6L
    }

    private val context: Context = VHXApplication.context
    private var didActionsGotNotified = false

    init {
        actionsAdapter = SparseArrayObjectAdapter(ItemDetailsOneLineActionPresenter())
    }

    private fun getHasTrailer(collection: Collection): Boolean {
        return collection.trailerId > 0
    }

    /**
     * Creates a fresh Action on each call, with the label and icon for the id; an unknown id
     * returns before anything is posted, leaving the adapter unchanged. The mutate() calls give
     * these actions their own drawable state instead of sharing it with other uses of the same
     * resource.
     */
    fun setupAction(option: Long, visible: Boolean) {
        val action = Action(option)

        when (option) {
            ACTION_CONTINUE_WATCHING -> {
                action.label1 = context.getString(R.string.general_actions_resume_button)
                action.icon = ContextCompat.getDrawable(context, R.drawable.tv_item_detail_play_icon)?.mutate()
            }
            ACTION_START_WATCHING -> {
                action.label1 = context.getString(R.string.item_details_start_watching_button)
                action.icon = ContextCompat.getDrawable(context, R.drawable.tv_item_detail_play_icon)?.mutate()
            }
            ACTION_START_OVER -> {
                action.label1 = context.getString(R.string.general_actions_start_over_button)
                action.icon = ContextCompat.getDrawable(context, R.drawable.tv_item_detail_start_over_icon)
            }
            ACTION_TRAILER -> {
                action.label1 = context.getString(R.string.general_actions_trailer_button)
                action.icon = ContextCompat.getDrawable(context, R.drawable.tv_item_detail_play_icon)?.mutate()
            }
            ACTION_TOGGLE_MY_LIST -> {
                action.label1 = context.getString(R.string.general_actions_add_to_my_list_button)
                // The label stays the add text either way; only the icon shows whether the item is
                // on My List at the time of this call.
                action.icon = if (productApiClient.myListManager.isOnMyList(itemData)) {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_watchlist_on_light
                    )
                } else {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_watchlist_off_light
                    )
                }
            }
            ACTION_METADATA -> {
                action.label1 = context.getString(R.string.item_details_description_expand_button)
            }
            else -> return
        }

        // A visible action replaces whatever sits at its key and a hidden one clears it; for
        // example, ACTION_TRAILER with visible false empties slot 4.
        VHXApplication.uiHandler.post(Runnable {
            if (visible) {
                (actionsAdapter as? SparseArrayObjectAdapter)?.set(option.toInt(), action)
            } else if (!visible) {
                (actionsAdapter as? SparseArrayObjectAdapter)?.clear(option.toInt())
            }
        })
    }

    fun notifyActionsChanged() {
        (itemData as? Collection)?.let { collection ->
            setupAction(ACTION_TRAILER, getHasTrailer(collection))
        }
        (itemData as? Video)?.let { video ->
            val continueWatching = (video.playState?.percentageViewed ?: 0) > 0
            // With percentageViewed 35, continueWatching is true, so Continue and Start Over show
            // and Start is hidden; a null play state counts as 0, which shows only Start.
            setupAction(ACTION_START_WATCHING, !continueWatching)
            setupAction(ACTION_CONTINUE_WATCHING, continueWatching)
            setupAction(ACTION_START_OVER, continueWatching)
        }
        val isPurchase = PurchaseManager.isPurchaseVideo(itemData)
        // My List is offered only when permission is granted and only for items that are not
        // purchase videos.
        setupAction(ACTION_TOGGLE_MY_LIST, PermissionManager.hasPermission() && !isPurchase)
        setupAction(ACTION_METADATA, (itemData as? MetadataHolder)?.hasInteractiveMetadata == true)

        didActionsGotNotified = true
    }
}
