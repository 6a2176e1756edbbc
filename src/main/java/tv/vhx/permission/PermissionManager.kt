/*
 * Answers whether the current customer may watch content, and refreshes the subscription status.
 * The plain hasPermission reads the stored customer's subscription for the branded site. The item
 * and video-info overloads fall back to free or purchased content when that check fails.
 * updatePermissionStatus asks the SubscriptionManager asynchronously and reports true only when
 * the result completed as ACTIVE.
 */
package tv.vhx.permission

import androidx.fragment.app.FragmentActivity
import com.vimeo.player.vhx.model.VHXVideoInfo
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.Branded

object PermissionManager {

    fun hasPermission(): Boolean {
        val customer = VHXApplication.preferences.customer

        return customer != null && customer.hasSubscriptionFor(Branded.id)
    }

    fun updatePermissionStatus(activity: FragmentActivity, callback: ((Boolean) -> Unit)? = null) {
        val subscriptionManager = SubscriptionManager(activity, activity.createSubscriptionHandler())

        updatePermissionStatus(subscriptionManager, callback)
    }

    fun updatePermissionStatus(subscriptionManager: SubscriptionManager, callback: ((Boolean) -> Unit)? = null) {
        // With no stored email the callback is never invoked, so callers must not rely on hearing
        // back.
        VHXApplication.preferences.userEmail?.let { userEmail ->
            subscriptionManager.isSubscriber(userEmail) { isSubscriber ->
                callback?.invoke((isSubscriber as? SubscriptionManager.Result.Completed)?.value == SubscriptionManager.SubscriptionStatusResult.ACTIVE)
            }
        }
    }

    /**
     * A subscriber passes for any item. Otherwise a collection passes if it has free videos, a
     * video if it is free or purchased, and an extra file only for a logged-in user on an AVOD
     * brand. Any other type, or null, passes.
     */
    fun hasPermission(item: Item?) = hasPermission() || when (item) {
        is Collection -> item.hasFreeVideos
        is Video -> (item.isFree) || PurchaseManager.isPurchaseVideo(item)
        is ExtraFile -> (Branded.isAvod && VHXApplication.preferences.isLoggedIn) || hasPermission()
        else -> true
    }

    /**
     * Same order as the item check: subscription first, then the free flag, then a purchase looked
     * up by vhxId.
     */
    fun hasPermission(videoInfo: VHXVideoInfo) = hasPermission() || videoInfo.isFree || PurchaseManager.isPurchaseVideo(videoInfo.vhxId)
}
