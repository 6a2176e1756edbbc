package tv.vhx.notifications

/**
 * A kind of notification cell shown at the top of the browse feed: whether it should show now, and
 * the session that drives its cell.
 */
abstract class AbstractNotificationManager {

    abstract val shouldStartSession: Boolean

    abstract fun startSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit): NotificationSession
}
