/*
 * Connects Leanback's PlayerAdapter to a VimeoVideoPlayer built inside the given container.
 * Leanback transport commands are forwarded to that player, or to the Callback for next and
 * previous, and the player's listener events are turned back into PlayerAdapter.Callback
 * notifications. startPlayback first removes any earlier player and live-stream manager. It then
 * either hands a live or pending video to a VHXLiveStreamManager, whose events are mapped onto the
 * same callbacks, or builds a PlaybackInfo at the quality from InfoProvider and loads it directly.
 * While progress updating is enabled, a Handler loop reports the position every 16 ms.
 */
package tv.vhx.tv.player

import android.os.Handler
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlayerAdapter
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.VimeoVideoPlayer
import com.vimeo.player.core.VimeoVideoPlayerAdListener
import com.vimeo.player.core.VimeoVideoPlayerListener
import com.vimeo.player.live.VHXLiveStreamManager
import com.vimeo.player.live.VHXLiveStreamPlaybackFailedException
import com.vimeo.player.live.loadVHXLiveVideo
import com.vimeo.player.mux.MuxPlayerData
import com.vimeo.player.vhx.model.VHXVideoInfo
import com.vimeo.player.vhx.model.VHXVideoQuality
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * The player view is created inside container, and infoProvider is asked for the quality each time
 * a non-live video starts.
 */
class TvPlayerAdapter(
    container: FrameLayout,
    val infoProvider: InfoProvider
) : PlayerAdapter(), VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {
    companion object {
        /**
         * A 16 ms period gives about 62 position reports per second (1000 / 16 = 62.5).
         */
        private const val PROGRESS_UPDATE_INTERVAL_MILLIS: Long = 16
        /**
         * Step in milliseconds used by fastForward and rewind, so each press moves playback by 10
         * seconds.
         */
        const val SEEK_INTERVAL = 10_000L
    }

    /**
     * If getQuality returns null, startPlayback reports "Not able to play" through onError for any
     * video that is not live or pending.
     */
    interface InfoProvider {
        fun getQuality(): VHXVideoQuality?

        fun hasNextMedia(): Boolean

        fun hasPreviousMedia(): Boolean
    }

    /**
     * All methods are no-op by default, and they are delivered only when the callback passed to
     * setCallback is an instance of this class; see typedCallback.
     */
    open class Callback : PlayerAdapter.Callback() {
        open fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {}

        open fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {}

        open fun onError(exception: Exception) {}

        open fun onAdStarted(playerAdapter: TvPlayerAdapter) {}

        open fun onAdFinished(playerAdapter: TvPlayerAdapter) {}

        open fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {}

        open fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {}
    }

    /**
     * The player is built when the adapter is constructed, and this adapter registers as both ad
     * and player listener before any video is loaded, so no early event is missed.
     */
    private val vimeoPlayer = VimeoVideoPlayer(container.context, container).apply {
        addVideoPlayerAdListener(this@TvPlayerAdapter)
        addVideoPlayerListener(this@TvPlayerAdapter)

        this.vimeoAnalyticsListener = AnalyticsClient.vimeoAnalyticsListener
        this.platformId = AnalyticsClient.platformId
        this.sessionId = AnalyticsClient.sessionId
        this.shouldSendVHXAnalytics = false

        // Container that holds the ad controls
        customAdControlsContainer = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Disable descendants of the ad controls container from receiving focus
            isFocusable = false
            // Blocking descendant focusability keeps the ad controls' children from ever taking
            // D-pad focus.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            val paddingStart = VHXApplication.res.getDimensionPixelSize(R.dimen.tv_ad_controls_padding_left)
            val paddingBottom = VHXApplication.res.getDimensionPixelSize(R.dimen.tv_ad_controls_padding_bottom)

            // The loop preference is read only once, while the adapter is being built, so a later
            // change to it does not reach this player.
            shouldLoop = VHXApplication.preferences.loopVideos

            // paddingStart is applied to both the left and the right edge, and the top gets no
            // padding.
            setPadding(paddingStart, 0, paddingStart, paddingBottom)
        }
    }

    /***********************************************************************************************
     * getters / public wrappers
     **********************************************************************************************/
    val playbackInfo get() = vimeoPlayer.playbackInfo
    val isDisplayingAd get() = vimeoPlayer.isDisplayingAd
    val textTracks get() = vimeoPlayer.textTracks
    val customAdControlsContainer: FrameLayout get() = vimeoPlayer.customAdControlsContainer

    val progressUpdatingInterval get() = PROGRESS_UPDATE_INTERVAL_MILLIS

    var selectedTextTrackId
        get() = vimeoPlayer.selectedTextTrackId
        set(value) {
            vimeoPlayer.selectedTextTrackId = value
        }

    /***********************************************************************************************
     * lifecycle and helpers
     **********************************************************************************************/

    fun setCallback(callback: Callback?) {
        super.setCallback(callback)
    }

    /**
     * This is null when no callback is set or when it is a plain PlayerAdapter.Callback. Every
     * notification in this class goes through it, so such a callback receives nothing from here.
     */
    val typedCallback get() = callback.let { it as? Callback }

    override fun isPrepared(): Boolean {
        // The adapter counts as prepared once the player holds a PlaybackInfo, which happens after
        // loadVideo.
        return vimeoPlayer.playbackInfo != null
    }

    /***********************************************************************************************
     * overridden functions from superclass
     **********************************************************************************************/

    override fun onAttachedToHost(host: PlaybackGlueHost) {
        super.onAttachedToHost(host)
        // The player must still have a parent view when a host attaches; otherwise attaching
        // throws.
        if (vimeoPlayer.parentView == null) {
            throw Exception("This player is destroyed, fix implementation")
        }
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        // The live manager is destroyed and cleared, and both listeners are removed, so no live or
        // player event reaches the callback after detaching.
        vhxLiveStreamManager?.destroy()
        vhxLiveStreamManager = null
        vimeoPlayer.removeVideoPlayerAdListener(this)
        vimeoPlayer.removeVideoPlayerListener(this)
        vimeoPlayer.removeVideoPlayer()
    }

    override fun next() {
        typedCallback?.onGoToNextMediaPressed(this)
    }

    override fun previous() {
        typedCallback?.onGoToPreviousMediaPressed(this)
    }

    override fun play() {
        vimeoPlayer.play()
    }

    override fun pause() {
        vimeoPlayer.pause()
    }

    override fun isPlaying(): Boolean {
        return vimeoPlayer.isPlaying
    }

    override fun getDuration(): Long {
        return vimeoPlayer.videoDuration
    }

    override fun getCurrentPosition(): Long {
        // Live streams report elapsed live time. If playbackInfo is null, or the stream is not
        // live, the position is the player's current timecode.
        return when {
            playbackInfo?.isLive == true -> vimeoPlayer.liveElapsedTime
            else -> vimeoPlayer.currentTimecode
        }
    }

    override fun fastForward() {
        // The target is clamped to the duration. For example, at 55,000 ms of a 60,000 ms video,
        // 65,000 is not below 60,000, so playback seeks to 60,000.
        val newTimecode = vimeoPlayer.currentTimecode + SEEK_INTERVAL
        if (newTimecode < vimeoPlayer.videoDuration) {
            vimeoPlayer.seekToTime(newTimecode)
        } else {
            vimeoPlayer.seekToTime(vimeoPlayer.videoDuration)
        }
    }

    override fun rewind() {
        // The target is clamped at zero. For example, at 4,000 ms the target is -6,000, which is
        // not above 0, so playback seeks to 0.
        val newTimecode = vimeoPlayer.currentTimecode - SEEK_INTERVAL
        if (newTimecode > 0L) {
            vimeoPlayer.seekToTime(newTimecode)
        } else {
            vimeoPlayer.seekToTime(0L)
        }
    }

    /**
     * Because XOR flips bits, the result depends on the superclass value: a flag it already
     * reports is cleared and a missing one is set. The value is also narrowed to Int before the
     * XOR.
     */
    override fun getSupportedActions(): Long {
        // Toggles skip to previous, rewind, fast forward and skip to next
        return (super.getSupportedActions().toInt() xor
                0x30 xor
                0x80 xor
                0x100).toLong()
    }

    override fun seekTo(positionInMs: Long) {
        vimeoPlayer.seekToTime(positionInMs)
    }

    /**
     * The no-argument Handler is bound to the Looper of the thread that constructs the adapter,
     * and the progress runnable runs on that thread.
     */
    private val progressUpdateHandler = Handler()
    private val progressUpdateRunnable = object : Runnable {
        override fun run() {
            // Each run notifies and then reposts itself, so the loop continues until
            // setProgressUpdatingEnabled removes it.
            this@TvPlayerAdapter.typedCallback?.onCurrentPositionChanged(this@TvPlayerAdapter)

            progressUpdateHandler.postDelayed(this, progressUpdatingInterval)
        }
    }

    override fun setProgressUpdatingEnabled(enabled: Boolean) {
        // Pending posts are removed before anything else, so enabling twice still leaves only one
        // loop running, and disabling stops it.
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable)

        if (!enabled) {
            return
        }

        progressUpdateHandler.postDelayed(progressUpdateRunnable, progressUpdatingInterval)
    }

    /***********************************************************************************************
     * Vimeo listener and helpers
     **********************************************************************************************/

    override fun onCastStateChanged(isCasting: Boolean) {
        // no-op
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {
        // no-op
    }

    override fun onLoadingVideo() {
        // A new load hides the "live not started" message, refreshes the prepared state and shows
        // buffering until the video is loaded.
        typedCallback?.onShouldShowLiveNotStartedMessage(this, false)
        typedCallback?.onPreparedStateChanged(this)
        typedCallback?.onBufferingStateChanged(this, true)
    }

    /**
     * Metadata is reported before the prepared state, so the host has the new metadata when it
     * reacts to preparation.
     */
    override fun onVideoLoaded() {
        typedCallback?.onMetadataChanged(this)
        typedCallback?.onPreparedStateChanged(this)
    }

    override fun onVideoPlayerStarted() {
        typedCallback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerPaused() {
        typedCallback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerResumed() {
        typedCallback?.onPlayStateChanged(this)
    }

    override fun onVideoPlayerFinished() {
        // Completion is reported only for non-live videos; with a null playbackInfo nothing is
        // reported. Live streams complete through the Ended live event in startPlayback.
        if (playbackInfo?.isLive == false) {
            typedCallback?.onPlayCompleted(this)
            typedCallback?.onBufferingStateChanged(this, false)
        }
    }

    /**
     * The buffering state is cleared as well, so the host does not keep a spinner up after an
     * error.
     */
    override fun onVideoPlayerError(exception: Exception) {
        typedCallback?.onError(exception)
        typedCallback?.onBufferingStateChanged(this, false)
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        typedCallback?.onCurrentPositionChanged(this)
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        typedCallback?.onCurrentPositionChanged(this)
    }

    override fun onVideoPlayerStartedBuffering() {
        typedCallback?.onBufferingStateChanged(this, true)
    }

    override fun onVideoPlayerFinishedBuffering() {
        typedCallback?.onBufferingStateChanged(this, false)
    }

    override fun onTracksLoaded() {
        typedCallback?.onSubtitlesAvailable(this)
    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
        // no-op
    }

    override fun onVideoPlayerAdStarted() {
        typedCallback?.onAdStarted(this)
    }

    override fun onVideoPlayerAdFinished() {
        typedCallback?.onAdFinished(this)
    }

    /**
     * Ad errors are only logged; no callback is told about them.
     */
    override fun onVideoPlayerAdError(exception: Exception?) {
        AnalyticsClient.logException(exception)
    }

    override fun onVideoPlayerAdClicked() {
        // no-op
    }

    override fun onVideoPlayerAdTapped() {
        // no-op
    }

    /**
     * A skipped ad is reported in the same way as an ad that finished.
     */
    override fun onVideoPlayerAdSkipped() {
        typedCallback?.onAdFinished(this)
    }

    /**
     * The Mux key depends on whether the app uses the QA server. If forPropertyKey returns null,
     * this returns null and none of the fields below are set.
     */
    private fun getMuxPlayerData(vimeoVideo: VHXVideoInfo): MuxPlayerData? {
        return MuxPlayerData.forPropertyKey(
            if (VHXApplication.isUsingQaServer)
                VHXApplication.getString(R.string.mux_staging_key)
            else
                VHXApplication.getString(R.string.mux_production_key)
        )?.apply {
            playerName = if (Device.isFireTv) "Fire TV" else "Android TV"
            playerVersion = VHXApplication.versionName
            subPropertyId = Branded.siteId
            viewerUserId = VHXApplication.preferences.userIdOrNone
            videoContentType = vimeoVideo.contentType
            videoSeries = vimeoVideo.parentName
        }
    }

    /**
     * This is set only for live or pending videos, and it is destroyed and cleared both when a new
     * video starts and when the adapter detaches.
     */
    private var vhxLiveStreamManager: VHXLiveStreamManager? = null
    /**
     * The optional block customizes the PlaybackInfo builder. It runs after the defaults but
     * before the custom ads URL is applied, so that URL replaces any ads URL set in the block.
     */
    fun startPlayback(
        videoInfo: VHXVideoInfo,
        block: (PlaybackInfo.Builder.() -> Unit)? = null
    ) {
        // Removes all players
        vimeoPlayer.removeVideoPlayer()
        // Destroying the previous manager before a new one is created keeps an old live stream
        // from driving the player.
        vhxLiveStreamManager?.destroy()
        vhxLiveStreamManager = null

        // Reset metadata
        this@TvPlayerAdapter.typedCallback?.onMetadataChanged(this)

        // Set mux player data
        vimeoPlayer.muxPlayerData = getMuxPlayerData(videoInfo)

        // Start listening for event changes.
        if (videoInfo.isLiveOrPending) {
            // The manager calls configurationBlock with its own VHXVideoInfo, which is the lambda
            // parameter that shadows the outer videoInfo. It uses the returned PlaybackInfo and
            // passes each live event to liveEventHandler.
            vhxLiveStreamManager = loadVHXLiveVideo(
                vimeoPlayer = vimeoPlayer,
                vhxVideoInfo = videoInfo,
                configurationBlock = { videoInfo: VHXVideoInfo ->
                    // Feed in our branded accent color
                    val playbackInfoBuilder = videoInfo.getPlaybackInfoBuilder()
                        .setAccentColor(Integer.toHexString(Branded.iasButtonColor))
                    block?.invoke(playbackInfoBuilder)

                    // If we have custom ads, instead of showing generic ads, we'll show the given url.
                    videoInfo.customAdsUrl?.let { url ->
                        playbackInfoBuilder.setAdsUrl(url, true)
                    }
                    playbackInfoBuilder.build()
                },
                liveEventHandler = { liveEvent: VHXLiveStreamManager.LiveEvent ->
                    when (liveEvent) {
                        is VHXLiveStreamManager.LiveEvent.NotStarted -> {
                            // Before the event starts, the spinner is stopped and the host is
                            // asked to show the "not started" message.
                            typedCallback?.onBufferingStateChanged(this@TvPlayerAdapter, false)
                            typedCallback?.onShouldShowLiveNotStartedMessage(this, true)
                        }
                        is VHXLiveStreamManager.LiveEvent.NoFileFound -> {
                            // A missing stream file goes straight to onError.
                            typedCallback?.onError(liveEvent.error)
                        }
                        is VHXLiveStreamManager.LiveEvent.PlaybackError -> {
                            // While the stream is started or disconnected the error is treated
                            // as buffering; otherwise it is reported as a playback failure.
                            if (
                                setOf(
                                    VHXVideoInfo.LiveStatus.STARTED,
                                    VHXVideoInfo.LiveStatus.DISCONNECTED
                                ).contains(liveEvent.liveStatus)
                            ) {
                                // Errors and disconnects are passed through this adapter's own
                                // listener methods, so live events reach the callback by the same
                                // path as player events.
                                onVideoPlayerStartedBuffering()
                            } else {
                                onVideoPlayerError(
                                    VHXLiveStreamPlaybackFailedException(liveEvent.error)
                                )
                            }
                        }
                        is VHXLiveStreamManager.LiveEvent.Disconnected -> {
                            onVideoPlayerStartedBuffering()
                        }
                        is VHXLiveStreamManager.LiveEvent.Ended -> {
                            // The end of a live event counts as playback completion; any other
                            // live event is ignored.
                            typedCallback?.onPlayCompleted(this@TvPlayerAdapter)
                        }
                        else -> { }
                    }
                }
            )
        } else {
            // Without a quality nothing is loaded, and onError receives a generic exception.
            infoProvider.getQuality()?.let { quality ->
                // Get the builder
                val vimeoPlaybackInfoBuilder = videoInfo.getPlaybackInfoBuilder(listOf(quality), quality)
                // The builder is made with the single quality, both as the available list and as
                // the chosen one, and the caller's block runs before the ads URL is applied.
                block?.invoke(vimeoPlaybackInfoBuilder)

                // If we have custom ads, instead of showing generic ads, we'll show the given url.
                videoInfo.customAdsUrl?.let { url ->
                    vimeoPlaybackInfoBuilder.setAdsUrl(url, true)
                }

                // Load video
                vimeoPlayer.loadVideo(vimeoPlaybackInfoBuilder.build())

                // Set captions to previous selected value
                val closedCaptionTrack = vimeoPlayer.textTracks?.firstOrNull { it.isClosedCaption }

                // The stored text-track choice is looked up from the video id, its subtitles and
                // the first closed-caption track, if one exists, and is applied before playback
                // starts.
                vimeoPlayer.playbackInfo?.let {
                    val preferences = VHXApplication.preferences
                    vimeoPlayer.selectedTextTrackId = preferences.getTextTrackId(it.videoId, it.subtitles, closedCaptionTrack)

                }

                // Start playback
                vimeoPlayer.startPlayback()
            } ?: typedCallback?.onError(Exception("Not able to play"))
        }
    }
}
