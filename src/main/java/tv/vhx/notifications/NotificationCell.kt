package tv.vhx.notifications

import android.view.View
import android.view.ViewGroup
import tv.vhx.notifications.push.EnablePushNotificationsManager
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.notifications.update.UpdateAppVersionManager

/**
 * The notification cell at the top of the browse feed, in [container]: it shows the first prompt whose
 * rules say it should start (update, enable push, review), one at a time, and goes when its session ends.
 */
class NotificationCell(private val container: ViewGroup) {

    private val managers = listOf(UpdateAppVersionManager, EnablePushNotificationsManager, AppReviewManager)
    private var session: NotificationSession? = null

    fun showIfNeeded() {
        if (session != null) return
        val manager = managers.firstOrNull { it.shouldStartSession } ?: return
        val viewHolder = NotificationViewHolder.Builder(container).build()
        container.addView(viewHolder.itemView)
        container.visibility = View.VISIBLE
        session = manager.startSession(viewHolder) {
            container.removeView(viewHolder.itemView)
            container.visibility = View.GONE
            session = null
        }
    }
}
