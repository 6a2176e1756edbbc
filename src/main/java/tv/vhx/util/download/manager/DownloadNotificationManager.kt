/*
 * Builds, queues and posts the Android notifications for downloader items, and limits how often
 * they reach the system. updateNotification picks a layout from the item's download state, stores
 * the built notification in notificationMap under the item id, then calls dispatchNotifications.
 * That method posts every queued entry in one round if more than the interval has passed since the
 * last round, or else schedules itself on the main looper for the remaining time.
 * currentInProgressId keeps only one progress or paused notification on screen. All posts and
 * cancels use one numeric id, so the item id string is the tag that tells notifications apart.
 */
package tv.vhx.util.download.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.downloadPercent
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.SizeHelper
import tv.vhx.util.download.DownloadNotificationClickReceiver

/**
 * NOTIFICATION_UPDATE_INTERVAL is the shortest gap in milliseconds between two posting rounds, and
 * appName becomes the channel's visible name on Android O and later.
 */
class DownloadNotificationManager constructor(
    appName: String = Branded.iconName,
    private val downloadNotificationChannelId: String = "VHX.DownloadEndedBroadcastReceiver",
    private val NOTIFICATION_UPDATE_INTERVAL: Long = 1000L) {

    /**
     * Lazy, so the application context is read only on first use.
     */
    private val notificationManager by lazy { NotificationManagerCompat.from(context) }

    /**
     * Notifications waiting to be posted, keyed by item id or "0" for the low-storage warning. A
     * newer entry for a key replaces the older one, so each round posts only the latest state of
     * each item. Every access locks on notificationManager.
     */
    private val notificationMap = mutableMapOf<String, Notification>()

    /**
     * Bound to the main looper, so delayed rounds run on the main thread whichever thread queued
     * them.
     */
    private val notificationUpdateHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One shared instance, so removeCallbacks can drop an earlier scheduled round before a new one
     * is posted.
     */
    private val notificationDispatchRunnable = Runnable { dispatchNotifications() }

    /**
     * Written by caller threads and by the main-thread runnable. It starts at 0, so the first
     * round posts at once.
     */
    @Volatile
    private var lastTimeNotificationsDispatched = 0L

    /**
     * -1 means no progress notification is tracked; toString gives the numeric string used as the
     * tag.
     */
    private var currentInProgressId: AtomicLong = AtomicLong(-1L) // id of the item whose progress notification is currently shown.

    init {
        // Notification channels exist only from Android O; creating a channel whose id already
        // exists does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channel for O+ device
            val channel = NotificationChannel(downloadNotificationChannelId, appName, NotificationManager.IMPORTANCE_LOW)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Shared base with the launcher icon and a download small icon, which callers may override.
     */
    private fun createNotificationBuilder() : NotificationCompat.Builder {
        return NotificationCompat.Builder(context, downloadNotificationChannelId)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setSmallIcon(android.R.drawable.stat_sys_download)
    }

    /**
     * Integer.parseInt means itemId must be a decimal string in Int range, or this throws
     * NumberFormatException. The cancel, pause and resume intents share the request code but
     * differ in action, so they remain separate PendingIntents.
     */
    private fun getCancelDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val cancelDownloadIntent = Intent(context, DownloadNotificationClickReceiver::class.java)
        cancelDownloadIntent.action = ACTION_CANCEL_DOWNLOAD
        cancelDownloadIntent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        val cancelDownloadPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(item.itemId), cancelDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(0, context.getString(R.string.general_cancel_button), cancelDownloadPendingIntent).build()
    }

    private fun getResumeDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val resumeDownloadIntent = Intent(context, DownloadNotificationClickReceiver::class.java)
        resumeDownloadIntent.action = ACTION_RESUME_DOWNLOAD
        resumeDownloadIntent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        val resumeDownloadPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(item.itemId), resumeDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(0, context.getString(R.string.library_offline_notification_download_action_resume_button), resumeDownloadPendingIntent).build()
    }

    private fun getPauseDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val pauseDownloadIntent = Intent(context, DownloadNotificationClickReceiver::class.java)
        pauseDownloadIntent.action = ACTION_PAUSE_DOWNLOAD
        pauseDownloadIntent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        val pauseDownloadPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(item.itemId), pauseDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(0, context.getString(R.string.library_offline_notification_download_action_pause_button), pauseDownloadPendingIntent).build()
    }

    /**
     * Example with a 1000 ms interval: the last round was at 10000 and a call comes at 10400, so
     * 400 ms have passed and a round is scheduled in 600 ms. If that runs at exactly 11000, 1000
     * is not greater than 1000, so it reschedules with a delay of 0 and posts on the next run.
     */
    private fun dispatchNotifications() {
        val now = Date()
        val timeSinceLastDispatch = now.time - lastTimeNotificationsDispatched
        if (timeSinceLastDispatch > NOTIFICATION_UPDATE_INTERVAL) {
            // enough time has passed: post all pending notifications at once
            synchronized(notificationManager) {
                // The map key is the tag, so posting an item again replaces its notification on
                // screen.
                notificationMap.entries.forEach { (key, notification) ->
                    notificationManager.notify(key, 54321, notification)
                }
                // Cleared while the lock is held, so entries added after this round wait for the
                // next one.
                notificationMap.clear()
            }
            lastTimeNotificationsDispatched = now.time
        } else {
            // Removing first keeps at most one scheduled round.
            notificationUpdateHandler.removeCallbacks(notificationDispatchRunnable)
            notificationUpdateHandler.postDelayed(notificationDispatchRunnable, NOTIFICATION_UPDATE_INTERVAL - timeSinceLastDispatch)
        }
    }

    /**
     * Opens the tablet or phone home activity, adding the item id as a Long extra when one is
     * given. The request code is the id truncated to Int, or 0 when null.
     */
    private fun getPendingIntent(itemId: Long?): PendingIntent {
        val topLevelActivityClass = if (SizeHelper.isTablet(context)) HomeTabletActivity::class.java else HomeActivity::class.java
        val intent = Intent(context, topLevelActivityClass)
        if (itemId != null) {
            intent.putExtra("LaunchVideoExtra", itemId)
        }
        return PendingIntent.getActivity(context, itemId?.toInt() ?: 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Action and extra keys carried on the broadcast intents sent to
     * DownloadNotificationClickReceiver.
     */
    companion object {
        // DownloadNotificationManager actions
        const val EXTRA_DOWNLOAD_ITEM_ID = "DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID"
        const val ACTION_CANCEL_DOWNLOAD = "DownloadNotificationManager.CANCEL"
        const val ACTION_PAUSE_DOWNLOAD = "DownloadNotificationManager.PAUSE_DOWNLOAD"
        const val ACTION_RESUME_DOWNLOAD = "DownloadNotificationManager.RESUME_DOWNLOAD"
    }

    /**
     * Each read returns the application context.
     */
    val context: Context
        get() = VHXApplication.context

    /**
     * Queued under key "0", so repeated warnings replace one another. The warning has high
     * priority and is dismissed when tapped.
     */
    fun lowStorageNotification() {
        val message = VHXApplication.getString(R.string.library_offline_download_no_space_message_error)
        val notification  = createNotificationBuilder()
            .setContentIntent(getPendingIntent(null))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(message)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)

        synchronized(notificationManager) {
            notificationMap.put("0", notification.build())
        }
        dispatchNotifications()
    }

    /**
     * item.itemId must parse as a Long in the handled states. Any state other than completed,
     * paused or in progress removes the item's notification instead.
     */
    fun updateNotification(item: DownloadItem, title: String) {
        val itemId = item.itemId
        lateinit var notification: NotificationCompat.Builder
        when (item.state) {
            DownloadState.COMPLETED -> {
                val itemIdLong = java.lang.Long.parseLong(item.itemId)
                // The completed notification reuses the item's tag and replaces the progress one.
                // Clearing the tracked id stops a later item's switch from cancelling this
                // finished notice.
                if (currentInProgressId.get() == itemIdLong) {
                    currentInProgressId.set(-1L) // reset the item id when it is done or failed.
                }
                notification = createNotificationBuilder()
                    .setProgress(0, 0, false)
                    .setContentIntent(getPendingIntent(itemIdLong))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentText(context.getString(R.string.library_offline_notification_download_title) )
                    .setOngoing(false)
            }
            DownloadState.PAUSED -> {
                val itemIdLong = java.lang.Long.parseLong(item.itemId)

                // when the current in progress id changes then that means we need to cancel the last notification.
                if (currentInProgressId.get() != itemIdLong) {
                    synchronized(notificationManager) { notificationMap.remove(currentInProgressId.toString()) }
                    notificationManager.cancel(currentInProgressId.toString(), 54321)
                    currentInProgressId.set(itemIdLong)
                }

                notification = createNotificationBuilder()
                    .setProgress( 100, item.downloadPercent(), false)
                    .setContentIntent(getPendingIntent(itemIdLong))
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.library_offline_notification_download_in_progress_title) )
                    .addAction(getCancelDownloadAction(item))

                if (item.state == DownloadState.PAUSED) { // When the video is paused we set the resume action.
                    // A paused item gets the done icon and a resume action instead of pause.
                    notification.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    notification.addAction(getResumeDownloadAction(item))
                } else {
                    notification.addAction(getPauseDownloadAction(item))
                }
                // The state here is PAUSED, so the notification is not ongoing and the user can
                // swipe it away.
                notification.setOngoing(item.state == DownloadState.IN_PROGRESS)
            }
            DownloadState.IN_PROGRESS -> {
                val itemIdLong = java.lang.Long.parseLong(item.itemId)

                // when the current in progress id changes then that means we need to cancel the last notification.
                if (currentInProgressId.get() != itemIdLong) {
                    synchronized(notificationManager) { notificationMap.remove(currentInProgressId.toString()) }
                    notificationManager.cancel(currentInProgressId.toString(), 54321)
                    currentInProgressId.set(itemIdLong)
                }

                notification = createNotificationBuilder()
                    .setProgress( 100, item.downloadPercent(), false)
                    .setContentIntent(getPendingIntent(itemIdLong))
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.library_offline_notification_download_in_progress_title) )
                    .addAction(getCancelDownloadAction(item))

                // An ongoing notification cannot be swiped away while the download runs.
                notification.setOngoing(item.state == DownloadState.IN_PROGRESS)

                if (item.state == DownloadState.PAUSED) { // When the video is paused we set the resume action.
                    notification.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    notification.addAction(getResumeDownloadAction(item))
                } else {
                    // Running downloads offer pause next to cancel.
                    notification.addAction(getPauseDownloadAction(item))
                }
            }

            // Handle the rest of the possible DownloadStates
            else -> {
                cancelNotification(itemId)
                return
            }
        }

        // note the notification tag has to always match the key.
        synchronized(notificationManager) {
            // The key must equal the tag used later by cancelNotification.
            notificationMap.put(itemId, notification.build())
        }
        dispatchNotifications()
    }

    /**
     * Clears the tracked id if it matches, drops any queued entry so a scheduled round does not
     * post it again, and cancels the shown notification. itemId must parse as a Long.
     */
    fun cancelNotification(itemId: String) {
        synchronized(notificationManager) {
            if (currentInProgressId.get() == java.lang.Long.parseLong(itemId)) {
                currentInProgressId.set(-1L) // reset the item id when it is done or failed.
            }

            notificationMap.remove(itemId)
            val notificationId = 54321 // the notification id has to match the one used when posting.
            notificationManager.cancel(itemId, notificationId)
        }
    }
}
