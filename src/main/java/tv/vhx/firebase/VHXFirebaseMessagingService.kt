package tv.vhx.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Device

/**
 * Receives the push messages: each shows a notification that opens the home screen on the video or
 * collection it names. The device's push token goes to the analytics integrations, which deliver the pushes.
 */
class VHXFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /** Hands the device's push token on, when the user takes notifications and Firebase is set up. */
        fun sendRegistrationTokenToBackend() {
            if (!VHXApplication.preferences.receiveNotifications || FirebaseApp.getApps(VHXApplication.context).isEmpty()) return
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { AnalyticsClient.registerPushToken(it.token) }
        }
    }

    override fun onNewToken(token: String) {
        if (VHXApplication.preferences.receiveNotifications) AnalyticsClient.registerPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val extras = Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } }.parseNotificationData()
        val homeClass = if (Device.type == Device.Type.TABLET) HomeTabletActivity::class.java else HomeActivity::class.java
        val intent = Intent(this, homeClass).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(FIREBASE_NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(this, FIREBASE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name))
            .setContentText(message.notification?.body ?: message.data["body"])
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(FIREBASE_NOTIFICATION_ID, notification)
    }
}

/**
 * Extension for Bundle to convert the payload values for video and collection IDs into long always
 */
fun Bundle.parseNotificationData(): Bundle {
    // Grab the videoId from the payload and convert it to a long
    getString(VIDEO_ID_PAYLOAD)?.let {
        // Non-numeric IDs keep the string key and add no long extra.
        val id = it.toLongOrNull()
        id?.let {
            // The bundle is changed in place, and the string is replaced by a long under a
            // different key.
            remove(VIDEO_ID_PAYLOAD)
            putLong("LaunchVideoExtra", id)
        }
    }
    // Grab the collectionID from the payload and convert it to a long
    getString(COLLECTION_ID_PAYLOAD)?.let {
        val id = it.toLongOrNull()
        id?.let {
            remove(COLLECTION_ID_PAYLOAD)
            putLong("LaunchCollectionExtra", id)
        }
    }
    // Return the updated bundle
    return this
}

/**
 * Used to control notification id.
 */
private const val FIREBASE_NOTIFICATION_ID = 12345
private const val FIREBASE_NOTIFICATION_CHANNEL_ID = "FirebaseChannelNotificationID"
private const val VIDEO_ID_PAYLOAD = "video"
private const val COLLECTION_ID_PAYLOAD = "collection"
