/*
 * Binds one stored offline video into a row and keeps its download indicator current. bind draws
 * the title, thumbnail and stored status at once, then subscribes to that video's stored updates
 * on the main thread, so each change passes through showStatus. The row holds one subscription at
 * a time: bind drops the previous one before subscribing, and unbind drops it. A recycled row
 * therefore stops following the video it showed before. currentStatus mirrors the last status
 * drawn, so the row's owner can read it when handling taps on state or cancelDownload.
 */
package tv.vhx.lists.offline

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.progress
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.util.download.ui.VideoSyncButton
import tv.vhx.util.imaging.ImageHelper

/**
 * A row of the Offline list: the video's thumbnail and title, its download state (kept current from the
 * stored offline video), and a view that removes it.
 */
class OfflineVideoView(context: Context) : FrameLayout(context) {

    /**
     * Exposed so the row's owner can attach its own click handling; this class sets no listener on
     * it.
     */
    val cancelDownload: View
    val state: View
    /**
     * Only showStatus writes it, so it always matches what stateButton draws.
     */
    var currentStatus = DownloadStatus.NONE
        private set

    private val thumb: ImageView
    private val title: TextView
    private val stateButton: VideoSyncButton
    private var disposable: Disposable? = null

    init {
        inflate(context, R.layout.offline_video_cell, this)
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        thumb = findViewById(R.id.offline_video_thumb)
        title = findViewById(R.id.offline_video_title)
        stateButton = findViewById(R.id.offline_video_state)
        state = stateButton
        cancelDownload = findViewById(R.id.offline_video_cancel)
    }

    fun bind(offlineVideo: OfflineVideo) {
        title.text = offlineVideo.videoTitle
        ImageHelper.load(thumb, offlineVideo.thumbnailUrl)
        showStatus(offlineVideo)
        // Disposing first keeps a reused row from still receiving updates for the video it was
        // bound to earlier.
        disposable?.dispose()
        // Errors from the stream are dropped, which leaves the last shown status in place.
        disposable = offlineContentApi.getAsFlowable(offlineVideo.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showStatus(it) }, { })
    }

    fun unbind() {
        disposable?.dispose()
        disposable = null
    }

    private fun showStatus(offlineVideo: OfflineVideo) {
        currentStatus = offlineVideo.status
        stateButton.setStatus(offlineVideo.status, offlineVideo.progress)
    }
}
