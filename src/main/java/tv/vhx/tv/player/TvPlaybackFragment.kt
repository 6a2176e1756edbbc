/*
 * Puts a TvPlayerAdapter in a container under the leanback controls and drives it through
 * TvPlaybackControlGlue. Each video info emitted by the view model goes to play(), which checks
 * permission, fetches the saved play state and starts the glue at the chosen position. Progress is
 * saved every interval while playing, on pause, on completion, when play stops, and before
 * switching videos. Next comes from the model's up-next list, and previous pops a stack of video
 * ids kept here.
 */
package tv.vhx.tv.player

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.lifecycle.ViewModelProvider
import com.vimeo.player.vhx.model.VHXVideoInfo
import com.vimeo.player.vhx.model.VHXVideoQuality
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.util.download.manager.productApiClient

/**
 * Plays a video (then the ones up next) full screen with the TV transport controls, starting where
 * the viewer left it unless asked to start over, and saves the position reached as it plays.
 */
@Suppress("DEPRECATION")
class TvPlaybackFragment() : PlaybackSupportFragment(), TvPlaybackControlGlue.Listener, TvPlayerAdapter.InfoProvider {

    companion object {
        private const val VIDEO_ID = "TvPlaybackFragment.videoId"
        private const val COLLECTION_ID = "TvPlaybackFragment.collectionId"
        private const val START_OVER = "TvPlaybackFragment.startOver"
        /**
         * Ten seconds between periodic progress saves.
         */
        private const val SAVE_PROGRESS_INTERVAL_MILLIS = 10_000L
    }

    /**
     * The target fragment gets [requestCode] back when playback is left.
     */
    constructor(videoId: Long, parentCollectionId: Long?, target: Fragment, requestCode: Int, startOver: Boolean = false) : this() {
        // A null collection id is stored as 0. The view model reads these arguments through its
        // Factory.
        arguments = bundleOf(VIDEO_ID to videoId, COLLECTION_ID to (parentCollectionId ?: 0L), START_OVER to startOver)
        // onDestroy reports back to this target with the same request code.
        setTargetFragment(target, requestCode)
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same instance survives
     * configuration changes.
     */
    private val model: TvPlaybackViewModel by lazy {
        ViewModelProvider(this, TvPlaybackViewModel.Factory(arguments)).get(TvPlaybackViewModel::class.java)
    }

    private lateinit var playerContainer: FrameLayout
    private lateinit var liveNotStartedMessage: TextView
    private var playerAdapter: TvPlayerAdapter? = null
    private var glue: TvPlaybackControlGlue? = null
    /**
     * Ids of the videos left by next-media actions; previous pops the most recent one.
     */
    private val previousVideoIds = ArrayList<Long>()
    /**
     * Applies to the first video played only; play() clears it.
     */
    private var startOver = false
    /**
     * Set when a video completes and cleared by play(), so an up-next list that arrives after the
     * end still starts the next video.
     */
    private var ended = false
    private val disposables = CompositeDisposable()

    /**
     * Reposts itself on the view after every run; it saves only while the glue is playing and is
     * stopped in onDestroyView.
     */
    private val saveProgressLoop = object : Runnable {
        override fun run() {
            if (glue?.isPlaying == true) saveProgress()
            view?.postDelayed(this, SAVE_PROGRESS_INTERVAL_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startOver = arguments?.getBoolean(START_OVER) ?: false
        // Touching the lazy property creates the view model, and so starts its loading, before the
        // view exists.
        model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        (super.onCreateView(inflater, container, savedInstanceState) as ViewGroup).apply {
            // The video is drawn under the controls.
            playerContainer = FrameLayout(context)
            addView(playerContainer, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            liveNotStartedMessage = TextView(context).apply {
                setText(R.string.tv_player_live_not_started_text)
                setTextColor(Color.WHITE)
                visibility = View.GONE
            }
            // Index 1 puts the message above the player but below the controls; it stays hidden
            // until onShouldShowLiveNotStartedMessage(true).
            addView(liveNotStartedMessage, 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This fragment acts as the adapter's InfoProvider, so getQuality below picks the stream
        // it plays.
        val playerAdapter = TvPlayerAdapter(playerContainer, this).also { playerAdapter = it }
        glue = TvPlaybackControlGlue(playerContainer, this, playerAdapter).apply {
            // Attaching the host binds the glue to this fragment's transport controls.
            host = PlaybackSupportFragmentGlueHost(this@TvPlaybackFragment)
            addPlayerCallback(object : PlaybackGlue.PlayerCallback() {
                override fun onPlayStateChanged(glue: PlaybackGlue) {
                    if (!glue.isPlaying) saveProgress()
                }

                override fun onPlayCompleted(glue: PlaybackGlue) {
                    saveProgress()
                    // The next video up plays at the end, or as soon as the list of them arrives
                    ended = true
                    // Does nothing while the up-next list is empty, leaving ended true for the
                    // observer below.
                    onNextMediaAction()
                }
            })
        }
        // Bound to the view lifecycle, so it stops when the view is destroyed.
        model.upNextVideosLiveData.observe(viewLifecycleOwner) { if (ended) onNextMediaAction() }
        model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = ::play, onError = { onError(it as? Exception ?: Exception(it)) })
            .addTo(disposables)
        // The first periodic save comes one interval after the view is created.
        view.postDelayed(saveProgressLoop, SAVE_PROGRESS_INTERVAL_MILLIS)
    }

    override fun onPause() {
        saveProgress()
        super.onPause()
    }

    override fun onDestroyView() {
        // The loop is stopped and subscriptions are disposed first, so no late save or play() call
        // reaches a glue that is being released.
        view?.removeCallbacks(saveProgressLoop)
        disposables.clear()
        glue?.host = null
        glue = null
        playerAdapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and always reports RESULT_OK, however playback ended.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
    }

    /**
     * False when there is no event or no glue, leaving the key to the caller.
     */
    fun dispatchKeyEvent(event: KeyEvent?): Boolean =
        event != null && glue?.onKey(view, event.keyCode, event) == true

    /** A pointer or joystick moving brings the controls up; the event is left to others. */
    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null) tickle()
        return false
    }

    /**
     * Starts where the viewer left the video, at its start when starting over (only the first video
     * asked for), or from its beginning when nothing is saved.
     */
    private fun play(videoInfo: VHXVideoInfo) {
        ended = false
        // Playback is not started; the gate replaces the player.
        if (!PermissionManager.hasPermission(videoInfo)) return openGate()
        // Copied and then cleared, so videos reached later through next or previous resume rather
        // than start over.
        val fromStart = startOver
        startOver = false
        // The saved time code is used unless starting over or it has reached the duration, e.g.
        // 300 of 600 resumes at 300, while 600 of 600 restarts at 0. A failed fetch also starts at
        // 0.
        productApiClient.video(videoInfo.vhxId).playState()
            .map { if (fromStart || it.timeCode >= it.duration) 0L else it.timeCode }
            .onErrorReturnItem(0L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { position -> glue?.startPlayback(videoInfo) { setInitialTime(position) } }
            .addTo(disposables)
    }

    /**
     * A video the customer may not watch: the gate takes the player's place (a signed-in customer's
     * subscription is asked about again), and the screen that opened the player hears it was left.
     */
    private fun openGate() {
        val home = activity as? TvHomeActivity ?: return
        // Pops the player synchronously before navigating, so the gate takes its place on the back
        // stack.
        parentFragmentManager.popBackStackImmediate()
        // A signed-in customer gets RENEW; anyone else gets START.
        val mode = if (VHXApplication.preferences.isLoggedIn) TvSubscriptionFragment.LaunchMode.RENEW else TvSubscriptionFragment.LaunchMode.START
        home.navigateToFragment(TvSubscriptionFragment.newInstance(mode))
    }

    /** Keeps the position of the video playing, on the device and on the server. */
    private fun saveProgress() {
        val glue = glue ?: return
        val info = glue.playbackInfo ?: return
        // Nothing is saved for live streams, during ads, or at a position of 0 or less.
        if (info.isLive || glue.isDisplayingAd || glue.currentPosition <= 0) return
        // The request is not added to disposables, so a save started just before the view goes
        // away still finishes; errors are only logged.
        productApiClient.video(info.videoId).updatePlayState(glue.currentPosition, glue.duration)
            .subscribeBy(onError = AnalyticsClient::logException)
    }

    /**
     * Prefers adaptive HLS H.264, then adaptive DASH H.264, then the first listed quality; null
     * until the model has video info.
     */
    override fun getQuality(): VHXVideoQuality? = model.currentVideoInfo?.let {
        it.getAdaptiveQuality(VHXVideoInfo.AdaptiveType.HLS_H264)
            ?: it.getAdaptiveQuality(VHXVideoInfo.AdaptiveType.DASH_H264)
            ?: it.qualities.firstOrNull()
    }

    override fun hasNextMedia() = model.hasUpNext

    override fun hasPreviousMedia() = previousVideoIds.isNotEmpty()

    override fun onNextMediaAction() {
        // With an empty up-next list nothing happens. Otherwise the current id is pushed before
        // the next video loads, so previous can return to it.
        model.upNextVideos.firstOrNull()?.let { next ->
            saveProgress()
            previousVideoIds.add(model.currentVideoId)
            model.loadVideo(next.id, model.currentCollectionId)
        }
    }

    override fun onPreviousMediaAction() {
        // The popped id is loaded without pushing the current one, so previous can step back only
        // as far as the stack goes.
        previousVideoIds.removeLastOrNull()?.let { previous ->
            saveProgress()
            model.loadVideo(previous, model.currentCollectionId)
        }
    }

    override fun onSubtitlesAction() {
        // With no glue the picker gets an empty list.
        val tracks = glue?.textTracks.orEmpty()
        val picker = TvSubtitlePickerFragment().apply {
            arguments = bundleOf(
                "text_track_array" to ArrayList(tracks.map { it.label }),
                "current_text_track_index" to tracks.indexOfFirst { it.id == playerAdapter?.selectedTextTrackId }
            )
            // The index is a position in the labels list, which keeps the order of tracks.
            subtitleSelectedListener = { index -> glue?.selectTextTrack(index) }
        }
        GuidedStepSupportFragment.add(parentFragmentManager, picker)
    }

    override fun onError(exception: Exception) {
        AnalyticsClient.logException(exception)
        // Auto-hide is turned off so the controls stay on screen after an error.
        setControlsOverlayAutoHideEnabled(false)
        showControlsOverlay(true)
    }

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
        // The view was created in onCreateView.
        liveNotStartedMessage.visibility = if (show) View.VISIBLE else View.GONE
    }
}
