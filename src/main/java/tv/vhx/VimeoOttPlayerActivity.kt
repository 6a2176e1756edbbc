/*
 * Base player activity that binds to VHXPlayerService and reaches the player through it, so
 * playback state outlives the activity. Code that needs the service calls requestVHXPlayerService,
 * which either runs the callback at once or queues it until onServiceConnected delivers the
 * binder. The lifecycle methods move the service in and out of foreground mode, register this
 * activity as a cast listener only while it is resumed, and on stop either hand playback to
 * background audio or pause it into picture-in-picture. While in picture-in-picture, a play/pause
 * RemoteAction broadcasts to a receiver that controls the player and rebuilds the params.
 */
package tv.vhx

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.util.Rational
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.chromecast.SimpleCastManagerListener
import com.vimeo.player.controls.VimeoPlayerControlProfile
import com.vimeo.player.core.VimeoPictureInPictureActivity
import com.vimeo.player.core.VimeoPictureInPictureAdapter
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.download.manager.DLManager
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXVideoPlayer

abstract class VimeoOttPlayerActivity : VimeoPictureInPictureActivity(), VimeoPictureInPictureAdapter, SimpleCastManagerListener {

    companion object {
        const val ACTION_MEDIA_CONTROL = "media_control"
        const val EXTRA_CONTROL_TYPE = "control_type"
        const val REQUEST_PLAY = 1
        const val REQUEST_PAUSE = 2
        const val PIP_PLAY_PAUSE_CODE = 10
    }

    private var mService: VHXPlayerService? = null
    /**
     * Callbacks waiting for the service connection. The set is also the lock, shared by
     * requestVHXPlayerService and onServiceConnected, so a request cannot slip in between
     * delivering the callbacks and clearing them.
     */
    private val setOfRequestPlayerServiceCallback = mutableSetOf<((service: VHXPlayerService) -> Unit)>()
    /**
     * Captured the first time controls are seen, so the normal profile can be restored after
     * picture-in-picture replaces it.
     */
    private var defaultControlsProfile: VimeoPlayerControlProfile? = null
    val currentPlayer: VHXVideoPlayer?
        get() = mService?.currentPlayer

    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_MEDIA_CONTROL -> {
                    // A missing extra reads as 0, which matches neither request, so nothing plays
                    // or pauses but the params are still refreshed below.
                    when (intent?.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                        REQUEST_PLAY -> currentPlayer?.play()
                        REQUEST_PAUSE -> currentPlayer?.pause()
                    }
                }
            }
            // Rebuilding the params swaps the button icon to the new state and issues a fresh
            // pending intent, since the previous one was one-shot.
            setPictureInPictureParams(getPictureInPictureParams {})
        }
    }

    private val playerServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            synchronized(setOfRequestPlayerServiceCallback) {
                // A binder of another type leaves the queued callbacks waiting.
                val binder = (service as? VHXPlayerService.VHXPlayerBinder) ?: return
                mService = binder.service
                // The activity is in front again, so the service drops foreground mode and its
                // notification.
                mService?.stopForeground(true)
                mService?.castManager?.addCastManagerListener(this@VimeoOttPlayerActivity)
                setOfRequestPlayerServiceCallback.forEach {
                    it.invoke(binder.service)
                }
                setOfRequestPlayerServiceCallback.clear()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Queued callbacks are kept; the next request binds again.
            mService = null
        }
    }

    override fun onStart() {
        super.onStart()
        requestVHXPlayerService {
            setVimeoPictureInPictureAdapter(this)
        }
        // An already-bound service left by background audio is taken out of foreground; otherwise
        // a bind is started.
        mService?.stopForeground(true) ?: startPlayerService()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so cast events reach this activity only while it is resumed.
        mService?.castManager?.addCastManagerListener(this)
        DLManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        mService?.castManager?.removeCastManagerListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Keep playing as background audio instead of pausing when the user allows it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VHXApplication.preferences.backgroundAudio && currentPlayer?.isPlaying == true && this.isInPictureInPictureMode.not()) {
            mService?.let {
                // Foreground mode lets the service keep playing after the activity stops; the
                // return skips the picture-in-picture pause below.
                startForegroundService(Intent(this, VHXPlayerService::class.java))
                it.startBackgroundAudio()
            }
            return
        }
        // A height of 0 would give the aspect ratio a zero denominator.
        if (supportPictureInPicture() && currentPlayer?.currentPlaybackResolution?.second != 0) {
            currentPlayer?.pause()
            try {
                setPictureInPictureParams(getPictureInPictureParams {
                    // Forced to REQUEST_PLAY because the player was just paused; with isPlaying
                    // now false the icon is the play icon too.
                    setActions(listOf(getPlayPauseRemoteAction(REQUEST_PLAY)))
                })
            } catch (e: Exception) {
                AnalyticsClient.logException(e)
            }
        }
    }

    override fun onDestroy() {
        mService?.let {
            it.castManager?.removeCastManagerListener(this)
            mService?.stopForeground(true)
            // Only reached when a service is bound; the service is stopped here, and mService is
            // cleared afterwards.
            mService?.stopSelf()
            mService = null
        }
        // The connection may be bound while mService is still null, and unbinding one that was
        // never bound throws.
        try {
            unbindService(playerServiceConnection)
        } catch (e: Exception) { }
        try {
            unregisterReceiver(pipActionsReceiver)
        } catch (e: Exception) { }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2811 with RESULT_OK restarts the application.
        if (requestCode == 2811 && resultCode == Activity.RESULT_OK) {
            VHXApplication.restart(this)
        }
    }

    private fun startPlayerService() {
        // Binding from a destroyed activity would leak the connection.
        if (isDestroyed) return
        val serviceIntent = Intent(this, VHXPlayerService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; queued callbacks run once
        // onServiceConnected fires.
        bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun setPlayerControlsVisible(visible: Boolean) {
        currentPlayer?.controls?.let { controls ->
            if (defaultControlsProfile == null) defaultControlsProfile = controls.profile
            when {
                // Picture-in-picture takes priority; otherwise the remembered profile is put back.
                supportPictureInPicture() && isInPictureInPictureMode -> {
                    controls.profile = VimeoPlayerControlProfile.PICTURE_IN_PICTURE
                }
                defaultControlsProfile != null -> {
                    controls.profile = defaultControlsProfile!!
                }
            }
            if (visible) {
                // showProfile follows visibility, so the profile appears only while controls are
                // shown.
                controls.config = controls.config.copy(showProfile = true)
                controls.show(true)
            } else {
                controls.config = controls.config.copy(showProfile = false)
                controls.hide()
            }
        }
    }

    override fun onSessionStarted() {
        // A cast session starting or ending forces the options menu to be rebuilt.
        invalidateOptionsMenu()
    }

    override fun onSessionEnded() {
        invalidateOptionsMenu()
    }

    override fun shouldEnterPictureInPictureMode(): Boolean {
        val player = currentPlayer
        // Casting blocks picture-in-picture, as does a missing or paused player or the user
        // preference.
        return player != null && VHXApplication.preferences.isPipModeAllowed && player.isPlaying && player.isCasting.not()
    }

    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        return when {
            supportPictureInPicture() && currentPlayer?.currentPlaybackResolution?.second != 0 -> {
                try {
                    // The given params are ignored and fresh ones are built from the current
                    // player; on success the controls are hidden.
                    val result = super.enterPictureInPictureMode(getPictureInPictureParams {})
                    setPlayerControlsVisible(!result)
                    return result
                } catch (e: Exception) {
                    AnalyticsClient.logException(e)
                    // The failure is stored in preferences as well as logged.
                    VHXApplication.preferences.detectedPipError = true
                    return false
                }
            }
            else -> false
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        if (isInPictureInPictureMode) {
            // Registered only while in picture-in-picture and not exported, so only broadcasts
            // from this app reach it.
            registerReceiver(pipActionsReceiver, IntentFilter(ACTION_MEDIA_CONTROL), RECEIVER_NOT_EXPORTED)
        } else {
            try {
                // Unregistering a receiver that is not registered throws, which is ignored.
                unregisterReceiver(pipActionsReceiver)
            } catch (e: Exception) { }
        }
        setPlayerControlsVisible(!isInPictureInPictureMode)
    }

    override fun getPictureInPictureParams(builderAction: PictureInPictureParams.Builder.() -> Unit): PictureInPictureParams {
        return currentPlayer?.let {
            val activeRect = Rect()
            // A 1920x1080 resolution gives Rational(1920, 1080), a 16:9 ratio.
            val aspectRatio = Rational(
                    (it.currentPlaybackResolution.first as Number).toInt(),
                    (it.currentPlaybackResolution.second as Number).toInt()
            )
            // The on-screen bounds of the player view give the system a source rectangle to
            // animate from.
            it.getParentView().getGlobalVisibleRect(activeRect)
            PictureInPictureParams.Builder()
                    .setActions(getRemoteActionsList())
                    .setAspectRatio(aspectRatio)
                    .setSourceRectHint(activeRect)
                    .apply { builderAction() }
                    .build()
        } ?: PictureInPictureParams.Builder().build()
    }

    override fun getRemoteActionsList(): List<RemoteAction> {
        return listOf(getPlayPauseRemoteAction())
    }

    // Without an explicit action, the button toggles the current playback state
    private fun getPlayPauseRemoteAction(action: Int? = null): RemoteAction {
        val isPlaying = currentPlayer?.isPlaying == true
        val controlType = action ?: if (isPlaying) REQUEST_PAUSE else REQUEST_PLAY
        val intent = Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType)
        // With a fixed request code and FLAG_UPDATE_CURRENT, every call refreshes the one pending
        // intent, so only the newest control type is sent.
        val pendingIntent = PendingIntent.getBroadcast(this, PIP_PLAY_PAUSE_CODE, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The icon follows isPlaying, not controlType, so it can differ from the action when one
        // is forced.
        val (icon, title) = if (isPlaying) {
            Pair(
                    Icon.createWithResource(this, R.drawable.ic_controls_pause),
                    getString(R.string.video_player_pause_button)
            )
        } else {
            Pair(
                    Icon.createWithResource(this, R.drawable.ic_controls_play),
                    getString(R.string.video_player_play_button)
            )
        }
        return RemoteAction(icon, title, "", pendingIntent)
    }

    fun requestVHXPlayerService(onServiceAvailableCallback: (service: VHXPlayerService) -> Unit) {
        synchronized(setOfRequestPlayerServiceCallback) {
            // When bound, the callback runs right away on the calling thread; otherwise it is
            // queued and a bind starts.
            mService?.let(onServiceAvailableCallback) ?: run {
                setOfRequestPlayerServiceCallback.add(onServiceAvailableCallback)
                startPlayerService()
            }
        }
    }

    fun requestCastManager(onServiceAvailableCallback: (castManager: CastManager) -> Unit) {
        requestVHXPlayerService {
            // When the service has no cast manager, the callback never runs.
            it.castManager?.let(onServiceAvailableCallback)
        }
    }

    /**
     * Open hook that subclasses can override; the default is true.
     */
    open fun shouldResumeSubscribeDialog(): Boolean {
        return true
    }

}
