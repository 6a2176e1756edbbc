// Stand-in for the player SDK's on-screen controls (com.vimeo.player.controls: the controls view, its
// config and VimeoPlayerControlProfile): a plain bar of views at the bottom of the player, with
// play/pause, a status text (position, LIVE or a message) and a fullscreen toggle, kept up to date
// from the player's events. A tap on the player shows or hides the bar while showProfile is on.
package com.vimeo.player.controls

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.vimeo.player.core.VimeoVideoPlayer
import com.vimeo.player.core.VimeoVideoPlayerListener

enum class VimeoPlayerControlProfile { DEFAULT, LIVE, PICTURE_IN_PICTURE }

data class VimeoPlayerControlsConfig(
    val showProfile: Boolean = true,
    val liveEventNotStarted: String = "This live event has not started yet"
)

class VimeoPlayerControls(private val player: VimeoVideoPlayer) : LinearLayout(player.context), VimeoVideoPlayerListener {

    private val playPause = Button(context)
    private val status = TextView(context)
    private val fullscreen = Button(context)
    private var message: String? = null

    var profile = VimeoPlayerControlProfile.DEFAULT
        set(value) {
            field = value
            update()
        }

    var config = VimeoPlayerControlsConfig()

    init {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0x99000000.toInt())
        status.setTextColor(Color.WHITE)
        addView(playPause)
        addView(status, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(fullscreen)
        playPause.setOnClickListener { if (player.isPlaying) player.pause() else player.play() }
        fullscreen.setOnClickListener {
            player.fullscreenBehavior?.let { if (it.isFullscreen) it.exitFullscreen() else it.enterFullscreen() }
        }
        post { (parent as? View)?.setOnClickListener { if (isShown) hide() else if (config.showProfile) show(true) } }
        update()
    }

    fun show(animated: Boolean) {
        visibility = View.VISIBLE
        if (animated) {
            alpha = 0f
            animate().alpha(1f)
        }
    }

    fun hide() {
        visibility = View.GONE
    }

    fun showLiveMessage(message: String) = showMessage(message)

    fun notifyVideoEnded() = showMessage("Ended")

    private fun showMessage(text: String?) {
        message = text
        update()
    }

    private fun update() {
        val live = profile == VimeoPlayerControlProfile.LIVE || player.playbackInfo?.isLive == true
        playPause.text = if (player.isPlaying) "Pause" else "Play"
        fullscreen.text = if (player.fullscreenBehavior?.isFullscreen == true) "Exit full screen" else "Full screen"
        fullscreen.visibility = if (player.fullscreenBehavior == null || profile == VimeoPlayerControlProfile.PICTURE_IN_PICTURE) View.GONE else View.VISIBLE
        status.text = message ?: if (live) "LIVE" else "${time(player.currentTimecode)} / ${time(player.videoDuration)}"
    }

    private fun time(millis: Long) = (millis / 1000).let { "%d:%02d".format(it / 60, it % 60) }

    override fun onCastStateChanged(isCasting: Boolean) = update()

    override fun onFullscreenStateChanged(isFullscreen: Boolean) = update()

    override fun onLoadingVideo() = showMessage("Loading…")

    override fun onVideoLoaded() = showMessage(null)

    override fun onVideoPlayerStarted() = showMessage(null)

    override fun onVideoPlayerPaused() = update()

    override fun onVideoPlayerResumed() = showMessage(null)

    override fun onVideoPlayerFinished() = notifyVideoEnded()

    override fun onVideoPlayerError(exception: Exception) = showMessage(exception.message ?: "Playback error")

    override fun onVideoPlayerProgress(currentTimecode: Long) = update()

    override fun onVideoPlayerSeeked(newTimecode: Long) = update()

    override fun onVideoPlayerStartedBuffering() = showMessage("Buffering…")

    override fun onVideoPlayerFinishedBuffering() = showMessage(null)

    override fun onTracksLoaded() = update()

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) = update()
}
