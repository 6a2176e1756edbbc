/*
 * Handles notification action broadcasts for a download. It reads the item id from a string extra
 * and passes resume, pause or cancel to DLManager. Broadcasts with no intent or no id are dropped,
 * and unknown actions do nothing.
 */
package tv.vhx.util.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import tv.vhx.util.download.manager.DLManager

class DownloadNotificationClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || !intent.hasExtra("DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID")) {
            return
        }
        val downloadItemId = intent.getStringExtra("DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID").toLong()

        when (intent.action) {
            "DownloadNotificationManager.RESUME_DOWNLOAD" -> {
                // Resuming re-enqueues the item by its id.
                DLManager.enqueue(downloadItemId)
            }
            "DownloadNotificationManager.PAUSE_DOWNLOAD" -> {
                DLManager.pause(downloadItemId)
            }
            "DownloadNotificationManager.CANCEL" -> {
                DLManager.cancelSync(downloadItemId)
            }
        }
    }
}
