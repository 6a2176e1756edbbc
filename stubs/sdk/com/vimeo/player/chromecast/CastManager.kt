// Stand-in for the player SDK's cast support (com.vimeo.player.chromecast: CastManager, its listeners,
// CastInterceptor and ChromeCastException). There is no cast device in this build, so no session
// ever starts and a video sent to cast fails to load.
package com.vimeo.player.chromecast

import android.content.Context
import com.vimeo.player.core.PlaybackInfo
import java.util.concurrent.CopyOnWriteArrayList

class ChromeCastException(message: String) : Exception(message)

interface CastInterceptor {
    interface Chain {
        fun playbackInfo(): PlaybackInfo

        fun send(playbackInfo: PlaybackInfo?)
    }

    /** Called with each video sent to a session, to adjust it before it is loaded there. */
    fun intercept(chain: Chain)
}

interface CastManagerListener {
    fun onSessionStarting()
    fun onSessionStarted()
    fun onSessionStartFailed()
    fun onSessionEnding()
    fun onSessionEnded()
    fun onVideoPlaybackFinished()
    fun onVideoLoadingCanceled()
    fun onVideoLoadingFailed()
    fun onVideoLoadingSuccess()
    fun onVideoStartedBuffering()
    fun onVideoFinishedBuffering()
    fun onVideoProgressUpdated(currentPosition: Long)
}

interface SimpleCastManagerListener : CastManagerListener {
    override fun onSessionStarting() {}
    override fun onSessionStarted() {}
    override fun onSessionStartFailed() {}
    override fun onSessionEnding() {}
    override fun onSessionEnded() {}
    override fun onVideoPlaybackFinished() {}
    override fun onVideoLoadingCanceled() {}
    override fun onVideoLoadingFailed() {}
    override fun onVideoLoadingSuccess() {}
    override fun onVideoStartedBuffering() {}
    override fun onVideoFinishedBuffering() {}
    override fun onVideoProgressUpdated(currentPosition: Long) {}
}

class CastManager(context: Context) {
    private val listeners = CopyOnWriteArrayList<CastManagerListener>()
    private var interceptor: CastInterceptor? = null

    /** What the cast session is playing: null, as no session starts here. */
    var playbackInfo: PlaybackInfo? = null
        private set

    fun setInterceptor(interceptor: CastInterceptor?) {
        this.interceptor = interceptor
    }

    fun addCastManagerListener(listener: CastManagerListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeCastManagerListener(listener: CastManagerListener) {
        listeners.remove(listener)
    }

    /** Would look for cast devices; there are none to find. */
    fun onResume() {}

    fun onPause() {}

    /** With no session to load it into, the video fails to load. */
    fun loadVideo(playbackInfo: PlaybackInfo) = listeners.forEach { it.onVideoLoadingFailed() }
}
