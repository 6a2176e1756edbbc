/*
 * Offers a prompt asking the user to turn on push notifications, used only while notifications are
 * off and the stored preferences allow the cell. The manager object reports whether a session
 * should start and builds an EnablePushNotificationSession. That session starts itself on
 * construction and fills the view holder with a message and one button. On any action it records
 * an analytics event, updates preferences and finishes.
 */
package tv.vhx.notifications.push

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder

object EnablePushNotificationsManager : AbstractNotificationManager() {

    /**
     * Both conditions must hold, so once the positive action sets receiveNotifications to true
     * this stays false.
     */
    override val shouldStartSession: Boolean
        get() = !VHXApplication.preferences.receiveNotifications &&
                VHXApplication.preferences.shouldShowNotificationCell()

    override fun startSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit): NotificationSession =
            EnablePushNotificationSession(notificationViewHolder, onSessionFinished)

    internal class EnablePushNotificationSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit) : NotificationSession(notificationViewHolder, onSessionFinished) {

        init {
            // Called from init, so the session is already started by the time startSession returns
            // it.
            start()
        }

        override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {
            notificationViewHolder.title = VHXApplication.getString(R.string.browse_notification_enable_push_message_text)
            notificationViewHolder.positiveButtonTitle = VHXApplication.getString(R.string.settings_option_enable_push_notifications_text)
            // Null means no negative button text is given, but any non-positive action still lands
            // in the else branch below.
            notificationViewHolder.negativeButtonTitle = null
        }

        override fun handleAction(action: NotificationViewHolder.Action) {
            when (action) {
                NotificationViewHolder.Action.POSITIVE -> {
                    AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED)
                    VHXApplication.preferences.receiveNotifications = true
                    // Runs only after the preference has been saved as true.
                    VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
                }
                // Any other action closes the prompt
                else -> {
                    AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_CLOSED)
                    VHXApplication.preferences.setClosedNotificationTime()
                }
            }

            // Sits after both branches, so every action, accepted or not, ends the session.
            finishSession()
        }
    }

}
