/*
 * Decides whether to show an in-app notice that a newer store version exists, and runs that notice
 * as a session. The notification framework reads shouldStartSession, then calls startSession,
 * which builds an UpdateVersionSession that starts itself from its init block. The session fills
 * the view holder with an update message and a single button title. Any action ends the session,
 * and the positive action first opens the app's store page.
 */
package tv.vhx.notifications.update

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder

object UpdateAppVersionManager : AbstractNotificationManager() {

    private val currentVersion: String
        get() = VHXApplication.versionName

    /**
     * A session starts only when a store version has been recorded and is newer than the installed
     * version name, compared number by number ("6.000.10" is newer than "6.000.9"); with none
     * recorded, no notice is shown.
     */
    override val shouldStartSession: Boolean get() {
        val storeVersion = VHXApplication.preferences.appStoreVersion ?: return false
        // Segments that are not numbers count as 0, so "6.0-beta" reads as [6, 0].
        val store = storeVersion.split('.').map { it.toIntOrNull() ?: 0 }
        val current = currentVersion.split('.').map { it.toIntOrNull() ?: 0 }
        // Missing trailing segments count as 0: store "6.1" against installed "6.0.9" gives
        // differences [0, 1, -9], so the first non-zero value is 1 and the store is newer. Equal
        // versions give no non-zero value, so the result is false.
        val firstDifference = (0 until maxOf(store.size, current.size)).map { store.getOrElse(it) { 0 } - current.getOrElse(it) { 0 } }.firstOrNull { it != 0 }
        return firstDifference != null && firstDifference > 0
    }

    override fun startSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit): NotificationSession {
        return UpdateVersionSession(notificationViewHolder, onSessionFinished)
    }

    class UpdateVersionSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit) : NotificationSession(notificationViewHolder, onSessionFinished) {

        public override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {
            notificationViewHolder.title = VHXApplication.getString(R.string.browse_notification_upgrade_notice_text)
            notificationViewHolder.positiveButtonTitle = VHXApplication.getString(R.string.browse_notification_upgrade_notice_button)
            // The negative title is cleared, and handleAction treats any action other than
            // POSITIVE only as a finish.
            notificationViewHolder.negativeButtonTitle = null
        }

        public override fun handleAction(action: NotificationViewHolder.Action) {
            if (action == NotificationViewHolder.Action.POSITIVE) {
                VHXApplication.openAppPageOnGooglePlay()
            }
            finishSession()
        }

        init {
            // Runs after construction, so the session starts as soon as startSession creates it.
            start()
        }
    }
}
