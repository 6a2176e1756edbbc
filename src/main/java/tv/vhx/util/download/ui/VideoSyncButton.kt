/*
 * Renders a download status as button text and a background colour. Most texts come from
 * VideoSyncButtonStateLabels; the paused and failed texts come from string resources.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus

/**
 * A download's state as a button: queued, stop (with the progress while it runs), waiting for Wi-Fi,
 * paused, retry, or remove once downloaded; its colour tells the states apart.
 */
class VideoSyncButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private val labels = VideoSyncButtonStateLabels(this)

    fun setStatus(status: DownloadStatus, progress: Int) {
        // The labels are destructured by position, so their order must stay queued, stop, waiting
        // for Wi-Fi, remove.
        val (queued, stop, waitingWifi, remove) = labels()
        text = when (status) {
            DownloadStatus.QUEUED, DownloadStatus.STARTING -> queued
            // The progress is added as a percent, e.g. 42 shows the stop label followed by 42%.
            DownloadStatus.IN_PROGRESS -> "$stop $progress%"
            DownloadStatus.WAITING_CONNECTION -> waitingWifi
            DownloadStatus.COMPLETED -> remove
            DownloadStatus.PAUSED -> resources.getString(R.string.library_offline_paused_button)
            // STOPPED and NONE show the same text as FAILED. This when has no else branch, so any
            // new status must be added here.
            DownloadStatus.FAILED, DownloadStatus.STOPPED, DownloadStatus.NONE -> resources.getString(R.string.library_offline_failed_button)
        }
        // The colours group the states: done; waiting (queued, starting, paused, waiting for a
        // connection); active; and the failed colour for FAILED, STOPPED and NONE.
        setBackgroundColor(ContextCompat.getColor(context, when (status) {
            DownloadStatus.COMPLETED -> R.color.download_state_done
            DownloadStatus.WAITING_CONNECTION, DownloadStatus.PAUSED, DownloadStatus.QUEUED, DownloadStatus.STARTING -> R.color.download_state_waiting
            DownloadStatus.IN_PROGRESS -> R.color.download_state_active
            else -> R.color.download_state_failed
        }))
    }
}
