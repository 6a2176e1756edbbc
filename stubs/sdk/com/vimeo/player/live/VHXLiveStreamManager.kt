// Stand-in for the player SDK's live stream support (com.vimeo.player.live: VHXLiveStreamManager, its
// events, VHXLiveStreamPlaybackFailedException and loadVHXLiveVideo): it reports the live status that
// the video info holds, and a stream on air is loaded and started in the player.
package com.vimeo.player.live

import android.os.Handler
import android.os.Looper
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.VimeoVideoPlayer
import com.vimeo.player.vhx.model.VHXVideoInfo

class VHXLiveStreamPlaybackFailedException(cause: Throwable? = null) : Exception("Live stream playback failed", cause)

class VHXLiveStreamManager internal constructor(private val liveEventHandler: (LiveEvent) -> Unit) {

    sealed class LiveEvent {
        object Ready : LiveEvent()
        object NotStarted : LiveEvent()
        class NoFileFound(val error: Exception) : LiveEvent()
        object Disconnected : LiveEvent()
        class PlaybackError(val error: Exception, val liveStatus: VHXVideoInfo.LiveStatus?) : LiveEvent()
        object Ended : LiveEvent()
    }

    private val handler = Handler(Looper.getMainLooper())

    internal fun report(event: LiveEvent) {
        handler.post { liveEventHandler(event) }
    }

    /** Drops the events not yet delivered; none follow. */
    fun destroy() = handler.removeCallbacksAndMessages(null)
}

@JvmName("loadVHXLiveVideoOn")
fun VimeoVideoPlayer.loadVHXLiveVideo(
    vhxVideoInfo: VHXVideoInfo,
    configurationBlock: (VHXVideoInfo) -> PlaybackInfo,
    liveEventHandler: (VHXLiveStreamManager.LiveEvent) -> Unit
) = loadVHXLiveVideo(this, vhxVideoInfo, configurationBlock, liveEventHandler)

fun loadVHXLiveVideo(
    vimeoPlayer: VimeoVideoPlayer,
    vhxVideoInfo: VHXVideoInfo,
    configurationBlock: (VHXVideoInfo) -> PlaybackInfo,
    liveEventHandler: (VHXLiveStreamManager.LiveEvent) -> Unit
): VHXLiveStreamManager = VHXLiveStreamManager(liveEventHandler).apply {
    report(when (vhxVideoInfo.liveStatus) {
        VHXVideoInfo.LiveStatus.STARTED -> {
            val playbackInfo = configurationBlock(vhxVideoInfo)
            if (playbackInfo.videoUrl == null) {
                VHXLiveStreamManager.LiveEvent.NoFileFound(VHXLiveStreamPlaybackFailedException())
            } else {
                vimeoPlayer.loadVideo(playbackInfo)
                vimeoPlayer.startPlayback()
                VHXLiveStreamManager.LiveEvent.Ready
            }
        }
        VHXVideoInfo.LiveStatus.DISCONNECTED -> VHXLiveStreamManager.LiveEvent.Disconnected
        VHXVideoInfo.LiveStatus.ENDED -> VHXLiveStreamManager.LiveEvent.Ended
        else -> VHXLiveStreamManager.LiveEvent.NotStarted
    })
}
