package tv.vhx.notifications.review

import tv.vhx.VHXApplication
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder

/** Asks a signed-in user who has watched a few videos to review the app. */
object AppReviewManager : AbstractNotificationManager() {

    override val shouldStartSession: Boolean
        get() = VHXApplication.preferences.showAppReview()

    override fun startSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit): NotificationSession =
        AppReviewSession(notificationViewHolder, onSessionFinished)
}
