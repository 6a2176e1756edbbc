package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.branded.BrandedManager
import tv.vhx.permission.PermissionManager
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.video.playback.TrackInfo

/**
 * A video's page, shown as a modal: its picture, title, length and description, and its playback in place.
 */
class VideoDetailFragment : ModalBaseFragment() {

    companion object {
        private const val ARG_VIDEO_ID = "VideoDetail.videoId"
        private const val ARG_PARENT_COLLECTION_ID = "VideoDetail.parentCollectionId"
        private const val ARG_ENTER_FULL_SCREEN = "VideoDetail.enterFullScreen"
        private const val ARG_SHOW_TRAILER = "VideoDetail.showTrailer"
        private const val ARG_COLOR = "VideoDetail.color"

        fun newInstance(
            videoId: Long,
            parentCollectionId: Long? = null,
            enterFullScreen: Boolean = false,
            showTrailer: Boolean = false
        ) = VideoDetailFragment().apply {
            arguments = bundleOf(
                ARG_VIDEO_ID to videoId,
                ARG_PARENT_COLLECTION_ID to parentCollectionId,
                ARG_ENTER_FULL_SCREEN to enterFullScreen,
                ARG_SHOW_TRAILER to showTrailer
            )
        }
    }

    private val videoId: Long get() = requireArguments().getLong(ARG_VIDEO_ID)
    private val parentCollectionId: Long? get() = requireArguments().get(ARG_PARENT_COLLECTION_ID) as? Long

    private val disposables = CompositeDisposable()
    private var video: Video? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_video_detail, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.video_detail_close).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.video_detail_play).setOnClickListener { play() }
        view.findViewById<View>(R.id.video_player_container).apply {
            layoutParams.height = modalWidth * 9 / 16
        }
        loadVideo()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        loadVideo()
    }

    override fun onBackPressed(): Boolean {
        val player = (activity as? VimeoOttPlayerActivity)?.currentPlayer
        val fullscreenBehavior = player?.fullscreenBehavior
        if (fullscreenBehavior?.isFullscreen == true) {
            fullscreenBehavior.exitFullscreen()
            return true
        }
        player?.pause()
        return false
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        video?.let { bind(it) }
    }

    private fun loadVideo() {
        findViewById<View>(R.id.video_detail_loading)?.visibility = View.VISIBLE
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(videoId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                findViewById<View>(R.id.video_detail_loading)?.visibility = View.GONE
                hideNoNetworkOverlay()
                video = it
                bind(it)
                if (requireArguments().getBoolean(ARG_ENTER_FULL_SCREEN)) play(enterFullScreen = true)
                AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, parentCollectionId, it.id)
            }, {
                findViewById<View>(R.id.video_detail_loading)?.visibility = View.GONE
                showNoNetworkOverlay()
            })
            .addTo(disposables)
    }

    private fun bind(video: Video) {
        findViewById<TextView>(R.id.video_detail_title)?.text = video.name
        findViewById<TextView>(R.id.video_detail_duration)?.text = video.formattedDurationSuffixed
        findViewById<TextView>(R.id.video_detail_description)?.text = video.descriptionPlainText
        ImageHelper.load(findViewById<ImageView>(R.id.video_detail_thumbnail), video.thumbnail.large ?: video.thumbnail.medium)
        findViewById<ImageView>(R.id.video_detail_play)?.setImageResource(
            if (PermissionManager.hasPermission(video)) R.drawable.ic_play else R.drawable.ic_lock
        )
    }

    /** Plays the video in place; a locked video opens the welcome gate instead. */
    private fun play(enterFullScreen: Boolean = false) {
        val video = video ?: return
        if (!PermissionManager.hasPermission(video)) {
            homeActivity?.launchSubscriptionGate()
            return
        }
        val container = findViewById<FrameLayout>(R.id.video_player_view) ?: return
        val trackInfo = TrackInfo(
            trackID = video.id,
            initialTimecode = video.playState?.timeCode ?: 0,
            trackAccentColor = requireArguments().getInt(ARG_COLOR, BrandedManager.getBrandedProduct().color),
            trackTitle = video.name,
            trackDescription = video.descriptionPlainText,
            trackDuration = video.duration.seconds,
            trackThumbnailURL = video.thumbnail.medium,
            isLiveStream = video.isLiveStream
        )
        findViewById<View>(R.id.video_detail_thumbnail)?.visibility = View.GONE
        findViewById<View>(R.id.video_detail_play)?.visibility = View.GONE
        (activity as? VimeoOttPlayerActivity)?.requestVHXPlayerService { service ->
            val result = service.getPlayerFor(trackInfo, container, false, null)
            result.playbackRequest
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (enterFullScreen) result.player.fullscreenBehavior?.enterFullscreen()
                }, {
                    findViewById<View>(R.id.video_detail_thumbnail)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.video_detail_play)?.visibility = View.VISIBLE
                    VHXApplication.showToast(R.string.general_no_connection_error)
                })
                .addTo(disposables)
        }
    }
}
