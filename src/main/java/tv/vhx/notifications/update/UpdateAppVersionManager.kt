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
     * A session starts only when a store version has been recorded and sorts after the installed
     * version name; with none recorded, no notice is shown.
     */
    override fun getShouldStartSession(): Boolean {
        val storeVersion = VHXApplication.preferences.appStoreVersion

        return storeVersion != null && storeVersion > currentVersion
    }

    override fun startSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit): NotificationSession {
        return UpdateVersionSession(notificationViewHolder, onSessionFinished)
    }

    class UpdateVersionSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit) : NotificationSession(notificationViewHolder, onSessionFinished) {

        public override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {
            notificationViewHolder.title = VHXApplication.getString(R.string.browse_notification_upgrade_notice_text)
            notificationViewHolder.positiveButtonTitle = VHXApplication.getString(R.string.browse_notification_upgrade_notice_button)
            notificationViewHolder.negativeButtonTitle = null
        }

        public override fun handleAction(action: NotificationViewHolder.Action) {
            if (action == NotificationViewHolder.Action.POSITIVE) {
                VHXApplication.openAppPageOnGooglePlay()
            }
            // Any action ends the session, so the notice is dismissed whether or not the store
            // page was opened.
            finishSession()
        }

        init {
            // Constructing a session starts it, so startSession hands back one already running.
            start()
        }
    }
}
