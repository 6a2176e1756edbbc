/*
 * Binds one offline video row in a RecyclerView and forwards its taps to the adapter's
 * ActionListener. All listeners are wired once in the constructor. They read videoId at tap time,
 * so each tap reports whichever video bind last stored, or 0 after unbind.
 */
package tv.vhx.lists.offline

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.download.ui.DownloadActionHandler

class OfflineVideoHolder constructor(itemView: OfflineVideoView, private val actionListener: OfflineVideoAdapter.ActionListener): RecyclerView.ViewHolder(itemView) {

    /**
     * Holds 0 while no video is bound; unbind resets it to 0 and the listeners pass whatever value
     * is current.
     */
    private var videoId: Long = 0
    private var downloadActionHandler: DownloadActionHandler? = null

    init {
        with (itemView) {
            // Clickable views are disabled for a second to ignore repeated taps
            setOnClickListener {
                isEnabled = false
                postDelayed({ isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                actionListener.onItemSelected(itemView, adapterPosition, videoId)
            }

            // The downloaded action deletes the item at the holder's adapter position as read when
            // the action runs.
            downloadActionHandler = DownloadActionHandler.Builder().build(downloadedAction = { actionListener.deleteItem(adapterPosition, videoId) })

            val cancelDownloadView: View = cancelDownload
            cancelDownloadView.setOnClickListener {
                cancelDownloadView.isEnabled = false
                cancelDownloadView.postDelayed({ cancelDownloadView.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                // The status is fixed at COMPLETED here, whereas the state view below passes the
                // view's own currentStatus.
                downloadActionHandler?.resolveAction(context, videoId, DownloadStatus.COMPLETED)
            }

            state.setOnClickListener {
                // currentStatus is read from the view at tap time, so it reflects the last bound
                // state.
                downloadActionHandler?.resolveAction(context, videoId, currentStatus)
            }
        }
    }

    fun bind(offlineVideo: OfflineVideo) {
        // The listeners built in init rely on this id.
        videoId = offlineVideo.id
        (itemView as OfflineVideoView).bind(offlineVideo)
    }

    fun unbind() {
        videoId = 0L
        (itemView as OfflineVideoView).unbind()
    }

}
