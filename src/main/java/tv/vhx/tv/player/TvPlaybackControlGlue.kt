/*
 * Connects a TvPlayerAdapter to a Leanback transport controls row. Adapter events arrive through
 * adapterCallback and are turned into progress, duration and prepared-state updates, or passed on
 * to the Listener. Whether an action is enabled is stored in its icon's alpha (0xFF or 80), and an
 * action also has to sit in one of the row's action adapters to count as enabled. While an ad
 * plays, seeking and all four transport actions are turned off. When the ad ends, they are
 * restored from the live flag and the adapter's infoProvider, and the seek provider cached at
 * prepare time is put back. A nested row presenter centres the default focus, shows the title and
 * description, and hides the time and progress views for live streams.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.TextTrack
import com.vimeo.player.vhx.model.VHXVideoInfo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded

/**
 * playerContainer only supplies the context handed to the superclass.
 */
class TvPlaybackControlGlue(
    playerContainer: FrameLayout,
    val listener: Listener,
    private val playerAdapter: TvPlayerAdapter
): PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter) {

    companion object {
        /**
         * Compared with currentPosition in milliseconds, so this is ten seconds: past it,
         * skip-previous restarts a non-live video instead of leaving it.
         */
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10000L
    }

    /**
     * Null until the controls row exists or when its adapter is not an ArrayObjectAdapter;
     * isEnabled then treats the action as absent from this row.
     */
    private val primaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter

    private val secondaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter

    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo

    val textTracks: List<TextTrack>?
        get() = playerAdapter.textTracks

    val isDisplayingAd: Boolean
        get() = playerAdapter.isDisplayingAd

    private val skipPreviousAction = PlaybackControlsRow.SkipPreviousAction(context)
    private val rewindAction = PlaybackControlsRow.RewindAction(context)
    private val fastForwardAction = PlaybackControlsRow.FastForwardAction(context)
    private val skipNextAction = PlaybackControlsRow.SkipNextAction(context)

    /**
     * The extra key code lets the remote's captions key reach this action through
     * getActionForKeyCode in onKey.
     */
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(context, Branded.iasButtonColor).apply {
        addKeyCode(KeyEvent.KEYCODE_CAPTIONS)
    }

    /**
     * Built when a non-live video is prepared and kept across ads, so onAdFinished can reinstate
     * it after onAdStarted cleared the glue's provider.
     */
    private var currentSeekProvider: TvPlaybackSeekProvider? = null

    private val adapterCallback = object: TvPlayerAdapter.Callback() {
        override fun onPlayStateChanged(adapter: PlayerAdapter) {
            // Video Paused/Resumed
            onPlayStateChanged()
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter) {
            // Video Progress
            onUpdateProgress()
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter) {
            // Video Buffered Progress
            onUpdateBufferedProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter) {
            // Video Duration
            onUpdateDuration()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter) {
            // Video Complete
            onPlayCompleted()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter) {
            // Prepared State
            onPreparedStateChanged()
        }

        // With no host attached, the buffering change is dropped.
        override fun onBufferingStateChanged(adapter: PlayerAdapter, start: Boolean) {
            // Buffering
            host?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onMetadataChanged(adapter: PlayerAdapter) {
            // Metadata
            onMetadataChanged()
        }

        // setEnabled here is the private alpha helper; onUpdateProgress does nothing during ads,
        // so these actions stay dimmed until onAdFinished.
        override fun onAdStarted(playerAdapter: TvPlayerAdapter) {
            // Ad
            setSeekProvider(null)
            setSeekEnabled(false)
            listOf(skipPreviousAction, rewindAction, fastForwardAction, skipNextAction).forEach {
                setEnabled(it, false)
            }
        }

        override fun onAdFinished(playerAdapter: TvPlayerAdapter) {
            // Only true when playbackInfo exists and is not live; a missing playbackInfo leaves
            // seeking off.
            val seekable = playerAdapter.playbackInfo?.isLive == false
            setSeekEnabled(seekable)
            setSeekProvider(if (seekable) currentSeekProvider else null)
            listOf(rewindAction, fastForwardAction).forEach {
                setEnabled(it, seekable)
            }
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }

        // With no text tracks, the whole secondary row is cleared; otherwise it is rebuilt to hold
        // only the subtitles action.
        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {
            // Subtitles
            secondaryActionsAdapter?.let { adapter ->
                if (playerAdapter.textTracks.isNullOrEmpty()) {
                    adapter.clear()
                } else {

                    // The first closed-caption track is handed to the preferences, which return
                    // the stored track id; a null id means subtitles off and sets the icon to
                    // INDEX_OFF.
                    val captions = playerAdapter.textTracks?.firstOrNull {
                        it.isClosedCaption
                    }
                    val selectedTrackId = playerAdapter.playbackInfo?.let { info ->
                        VHXApplication.preferences.getTextTrackId(info.videoId, info.subtitles, captions)
                    }
                    playerAdapter.selectedTextTrackId = selectedTrackId
                    subtitlesAction.setIndex(if (selectedTrackId == null) PlaybackControlsRow.ClosedCaptioningAction.INDEX_OFF else PlaybackControlsRow.ClosedCaptioningAction.INDEX_ON)

                    adapter.clear()
                    adapter.add(subtitlesAction)
                    adapter.notifyItemRangeChanged(0, 1)
                }
            }
        }

        override fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {
            // Go To Previous Media
            if (isEnabled(skipPreviousAction)) {
                // If the position is more than a minimum amount of time through the current video, always start over from the beginning...
                if (currentPosition >= MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playbackInfo?.isLive == false) {
                    seekTo(0)
                } else {
                    listener.onPreviousMediaAction()
                }
            }
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {
            // Go To Next Media
            if (isEnabled(skipNextAction)) {
                listener.onNextMediaAction()
            }
        }

        override fun onError(exception: Exception) {
            // Error
            listener.onError(exception)
        }
    }

    /**
     * Registered during construction, so adapter events reach the glue from the start.
     */
    init {
        playerAdapter.setCallback(adapterCallback)
    }

    override fun onUpdateProgress() {
        // Skipped while an ad shows, so ad progress neither moves the bar nor re-enables the skip
        // actions.
        if (!playerAdapter.isDisplayingAd) {
            super.onUpdateProgress()
            // For example, at 3000 ms with no previous item this is false and skip-previous dims;
            // at 15 000 ms on a non-live video it stays enabled so the video can restart.
            val shouldAllowReturnToPrevious = (currentPosition > MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playbackInfo?.isLive == false) || playerAdapter.infoProvider.hasPreviousMedia()
            setEnabled(skipPreviousAction, shouldAllowReturnToPrevious)
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }
    }

    /**
     * Rebuilds the seek setup each time the prepared state flips; super runs first so the base
     * glue's own state is refreshed before the actions change.
     */
    override fun onPreparedStateChanged() {
        super.onPreparedStateChanged()

        if (playerAdapter.isPrepared) {
            isSeekEnabled = playbackInfo?.isLive == false
            if (isSeekEnabled) {
                // A fresh provider is made from the new playbackInfo; isSeekEnabled is true only
                // when playbackInfo is non-null, so this let always runs.
                playbackInfo?.let { currentSeekProvider = TvPlaybackSeekProvider(it) }
                seekProvider = currentSeekProvider
            } else {
                seekProvider = null
            }

            setEnabled(rewindAction, isSeekEnabled)
            setEnabled(fastForwardAction, isSeekEnabled)

            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())

        } else {
            // An unprepared player allows no seeking and dims every transport action.
            isSeekEnabled = false
            seekProvider = null
            setEnabled(skipPreviousAction, false)
            setEnabled(rewindAction, false)
            setEnabled(fastForwardAction, false)
            setEnabled(skipNextAction, false)
        }
    }

    override fun getTitle(): CharSequence? = playerAdapter.playbackInfo?.videoTitle

    override fun getSubtitle(): CharSequence? = playerAdapter.playbackInfo?.videoDescription

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        return CenteredFocusPlaybackTransportRowPresenter()
    }

    /**
     * Sets the row's left-to-right order: skip previous, rewind, the superclass's play/pause, fast
     * forward, skip next.
     */
    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?) {
        primaryActionsAdapter?.let {
            it.add(skipPreviousAction)
            it.add(rewindAction)
            super.onCreatePrimaryActions(it)
            it.add(fastForwardAction)
            it.add(skipNextAction)
        }
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()

        // Removes the player callbacks registered on the glue once it leaves its host.
        playerCallbacks.forEach {
            removePlayerCallback(it)
        }
    }

    /**
     * Rewind and fast forward go through this class's methods so the isSeekEnabled check applies;
     * play/pause, skip and any other action go to the superclass.
     */
    override fun onActionClicked(action: Action?) {
        if (action == rewindAction) {
            rewind()
        } else if (action == fastForwardAction) {
            fastForward()
        } else if (action == subtitlesAction) {
            listener.onSubtitlesAction()
        } else {
            super.onActionClicked(action)
        }
    }

    /**
     * A key bound to a row action is consumed on both down and up but fires only on ACTION_DOWN,
     * so one press triggers it once.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val action = controlsRow?.getActionForKeyCode(keyCode)
        if (action != null) {
            if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                onActionClicked(action)
            }
            return true
        }
        return super.onKey(v, keyCode, event)
    }

    /**
     * Writes only on a change; 0xFF shows the icon fully and 80 dims it. The action is re-assigned
     * its icon so the row sees the change.
     */
    private fun setEnabled(action: Action, enabled: Boolean) {
        if (isEnabled(action) != enabled) {
            action.icon = action.icon.apply {
                alpha = if (enabled) 0xFF else 80
            }
        }
    }

    /**
     * Needs full alpha and membership in either action adapter; an action not yet added to the row
     * reads as disabled.
     */
    private fun isEnabled(action: Action): Boolean {
        val icon = action.icon
        return icon.alpha == 0xFF &&
                ((primaryActionsAdapter?.indexOf(action) ?: -1) > -1 ||
                (secondaryActionsAdapter?.indexOf(action) ?: -1) > -1)
    }

    fun rewind() {
        // Does nothing on live streams, before preparation and during ads, because isSeekEnabled
        // is false then.
        if (isSeekEnabled) {
            playerAdapter.rewind()
        }
    }

    fun fastForward() {
        if (isSeekEnabled) {
            playerAdapter.fastForward()
        }
    }

    /**
     * An index outside the track list, such as -1, gives a null id, which turns subtitles off.
     * That null is also stored as the video's preference. Nothing happens without playbackInfo or
     * text tracks.
     */
    fun selectTextTrack(index: Int) {
        playbackInfo?.let { info ->
            val videoId = info.videoId
            playerAdapter.textTracks?.let { tracks ->
                val selectedTrackId = tracks.getOrNull(index)?.id
                VHXApplication.preferences.setTextTrackId(videoId, selectedTrackId)
                playerAdapter.selectedTextTrackId = selectedTrackId
                subtitlesAction.setIndex(if (selectedTrackId == null) PlaybackControlsRow.ClosedCaptioningAction.INDEX_OFF else PlaybackControlsRow.ClosedCaptioningAction.INDEX_ON)
                secondaryActionsAdapter?.apply {
                    val index = indexOf(subtitlesAction)
                    if (index > -1) {
                        notifyArrayItemRangeChanged(index, 1)
                    }
                }
            }
        }
    }

    /**
     * The optional block configures the PlaybackInfo.Builder inside the adapter.
     */
    fun startPlayback(videoInfo: VHXVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null) {
        playerAdapter.startPlayback(videoInfo, block)
    }

    /**
     * Uses reflection to turn on the control bar's focus-to-middle setting; if a member is
     * missing, the failure is logged and the default focus stays.
     */
    inner class CenteredFocusPlaybackTransportRowPresenter: PlaybackTransportRowPresenter() {
        init {
            try {
                // javaClass is this inner class, so its superclass is
                // PlaybackTransportRowPresenter, which declares the field.
                val fieldPlaybackControlsPresenter = javaClass.superclass?.getDeclaredField("mPlaybackControlsPresenter")?.apply {
                    isAccessible = true
                }

                val controlBarPresenterClass = Class.forName("androidx.leanback.widget.ControlBarPresenter")

                val methodSetDefaultFocusToMiddle = controlBarPresenterClass.getDeclaredMethod("setDefaultFocusToMiddle", Boolean::class.java).apply {
                    isAccessible = true
                }

                methodSetDefaultFocusToMiddle.invoke(fieldPlaybackControlsPresenter?.get(this), true)
            } catch (e: Exception) {
                debugLog("Unable to center focus", e)
            }

            setDescriptionPresenter(object: AbstractDetailsDescriptionPresenter() {
                override fun onBindDescription(viewHolder: ViewHolder, obj: Any) {
                    // The bound item is cast to the glue, so title and subtitle come from getTitle
                    // and getSubtitle, which read playbackInfo.
                    val glue = obj as PlaybackBaseControlGlue<*>
                    viewHolder.title.text = glue.title
                    viewHolder.subtitle.text = glue.subtitle
                }
            })
        }

        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(vh, item)

            // Live streams have no meaningful position or duration, so the progress bar and time
            // labels are hidden; views missing from the layout are skipped.
            if (playbackInfo?.isLive == true) {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.GONE
            } else {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.VISIBLE
            }

            // Routes the row's key events to the glue's onKey; unbinding clears it so the view
            // does not keep calling the glue.
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
            super.onUnbindRowViewHolder(vh)

            vh.setOnKeyListener(null)
        }
    }

    /**
     * Receives what the glue does not handle itself: errors, the live-not-started message,
     * previous and next navigation, and opening subtitle choices.
     */
    interface Listener {
        fun onError(exception: Exception)
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onSubtitlesAction()
    }
}
