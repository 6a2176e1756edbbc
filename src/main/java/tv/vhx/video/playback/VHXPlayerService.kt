/*
 * Runs a bound Android service that owns one video player and, unless casting is disabled or
 * unavailable, a cast manager. A client binds, gets the service through the binder and calls
 * getPlayerFor with a track and a container; that reuses or rebuilds the player and returns it
 * with a lazy playback request that tries a completed offline download first, then falls back to
 * syncing with the cast session or streaming from fetched video info. currentTrackInfo is shared
 * by the reuse check, the cast interceptor's start time and destroyPlayer, which clears it. A cast
 * listener walks castPlaylist when a cast video finishes, and startBackgroundAudio moves the
 * service to the foreground with a notification.
 */
package tv.vhx.video.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.widget.FrameLayout

import androidx.core.app.NotificationCompat
import androidx.room.EmptyResultSetException

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.vimeo.player.chromecast.CastInterceptor
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.chromecast.CastManagerListener
import com.vimeo.player.chromecast.ChromeCastException
import com.vimeo.player.controls.VimeoPlayerControlProfile
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.VideoQuality
import com.vimeo.player.live.VHXLiveStreamManager
import com.vimeo.player.live.VHXLiveStreamPlaybackFailedException
import com.vimeo.player.live.loadVHXLiveVideo
import com.vimeo.player.mux.MuxPlayerData
import com.vimeo.player.vhx.FetchListener
import com.vimeo.player.vhx.VHXClient
import com.vimeo.player.vhx.model.VHXVideoInfo

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.isFromCastlabs
import tv.vhx.api.models.video.mediaDrmCallback
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.manager.offlineContentApi

class VHXPlayerService : Service() {

    /**
     * onBind hands out this same binder to every client, so all bound clients reach the same
     * service and player.
     */
    private val vhxPlayerBinder = VHXPlayerBinder(this)

    /**
     * Carries only the service reference, which is how bound clients call getPlayerFor,
     * destroyPlayer and the other public members.
     */
    class VHXPlayerBinder(val service: VHXPlayerService) : Binder()

    /**
     * The player is usable at once, but playbackRequest does nothing until it is subscribed, and
     * its errors are Reason values or whatever the offline lookup raised.
     */
    data class VimeoOttPlayerResult(
        val player: VHXVideoPlayer,
        val playbackRequest: Completable
    )

    /**
     * Each case is a singleton, so errors are matched by identity (as in getPlayerFor), while
     * Unauthorized and VideoNotFound are also matched by message text against fetch failures in
     * loadVideo.
     */
    sealed class Reason(val throwableMessage: String? = null) : Throwable(throwableMessage) {
        object Unknown : Reason("Unknown")
        object Unauthorized : Reason("Server response: Unauthorized")
        object VideoNotFound : Reason("Server response: Not Found")
        object FileNotFound : Reason("File not found")
        object OfflinePlaybackUnavailable : Reason("Offline playback not available for this video")
        object UnsupportedDrmLicense : Reason("Invalid DRM license")
    }

    /**
     * Set only for live videos in loadVideo, and destroyed before the player in destroyPlayer.
     */
    private var vhxLiveStreamManager: VHXLiveStreamManager? = null
    /**
     * Set only after a load succeeds or a cast sync runs, so it always describes the track the
     * player already holds; null means nothing may be reused.
     */
    private var currentTrackInfo: TrackInfo? = null
    var castManager: CastManager? = null
        private set

    private var vhxVideoPlayer: VHXVideoPlayer? = null

    val currentPlayer: VHXVideoPlayer?
        get() = vhxVideoPlayer

    /**
     * Emptied whenever a cast session starts, fails, ends or a cast load fails, so a stale list
     * can't drive continuous playback in a later session.
     */
    val castPlaylist = mutableListOf<Video>()

    private val castManagerListener = object : CastManagerListener {
        override fun onSessionStarting() {
            // no-op
        }

        override fun onSessionStarted() {
            castPlaylist.clear()
        }

        override fun onSessionStartFailed() {
            castPlaylist.clear()
        }

        override fun onSessionEnding() {
            // no-op
        }

        override fun onSessionEnded() {
            castPlaylist.clear()
        }

        override fun onVideoPlaybackFinished() {
            // indexOfFirst yields -1 when the casting video isn't in the list, and adding one then
            // selects index 0. With five entries and the current video at index 2, index 3 loads
            // next; at index 4, getOrNull returns null and nothing loads.
            val playlistPosition = castPlaylist.indexOfFirst {
                it.id == castManager?.playbackInfo?.videoId
            }
            castPlaylist.getOrNull(playlistPosition + 1)?.let {
                // With continuous playback turned off the session simply stops after the finished
                // video and the playlist is kept.
                if (VHXApplication.preferences.getContinuousPlayback()) {
                    VHXClient.getInstance().loadVHXVideoInfo(it.id, object : FetchListener<VHXVideoInfo> {
                        override fun onSuccess(videoInfo: VHXVideoInfo) {
                            castManager?.loadVideo(videoInfo.playbackInfoBuilder.build())
                        }

                        override fun onFailure(throwable: Throwable) {
                            // A failed fetch for the next entry drops the whole playlist, so no
                            // later entry is attempted.
                            castPlaylist.clear()
                        }
                    })
                }
            }
        }

        override fun onVideoLoadingCanceled() {
            // no-op
        }

        override fun onVideoLoadingFailed() {
            castPlaylist.clear()
        }

        override fun onVideoLoadingSuccess() {
            // no-op
        }

        override fun onVideoStartedBuffering() {
            // no-op
        }

        override fun onVideoFinishedBuffering() {
            // no-op
        }

        override fun onVideoProgressUpdated(currentPosition: Long) {
            // no-op
        }
    }

    override fun onBind(intent: Intent): IBinder = vhxPlayerBinder

    override fun onCreate() {
        super.onCreate()
        try {
            // When the constructor throws GooglePlayServicesNotAvailableException the assignment
            // below never runs and castManager stays null, the same state as when casting is
            // disabled.
            val castManager = if (Branded.disableChromeCast) {
                null
            } else CastManager(this)

            this.castManager = castManager
            castManager?.setInterceptor(object: CastInterceptor {
                override fun intercept(chain: CastInterceptor.Chain) {
                    // Videos with no positive id are sent on unchanged, without a server fetch.
                    if (chain.playbackInfo().videoId <= 0) {
                        chain.send(chain.playbackInfo())
                        return
                    }

                    // Each cast load is rewritten here with fresh server info; answering the chain
                    // with null is how a load is refused.
                    VHXClient.getInstance().loadVHXVideoInfo(chain.playbackInfo().videoId, object: FetchListener<VHXVideoInfo> {
                            override fun onFailure(throwable: Throwable) {
                                chain.send(null)
                            }

                            override fun onSuccess(videoInfo: VHXVideoInfo) {
                                val type: VHXVideoInfo.AdaptiveType
                                // Without the VHX receiver the DASH stream is always chosen, DRM
                                // or not; with it, DRM videos are refused and the HLS stream is
                                // used.
                                if (!Branded.isUsingVhxReceiver) {
                                    type = VHXVideoInfo.AdaptiveType.DASH_H264
                                } else if (videoInfo.isDrmProtected) {
                                    castPlaylist.clear()
                                    // Calls this listener's own onFailure, which answers the chain
                                    // with null.
                                    onFailure(ChromeCastException("This receiver doesn't support DRM videos"))
                                    return
                                } else {
                                    type = VHXVideoInfo.AdaptiveType.HLS_H264
                                }
                                val selectedQuality = videoInfo.getAdaptiveQuality(type)
                                // When no stream of the chosen type exists, the original playback
                                // info is rebuilt without restricting qualities.
                                val playbackInfoBuilder = if (selectedQuality != null) {
                                    PlaybackInfo.Builder(chain.playbackInfo(), listOf<VideoQuality>(selectedQuality), selectedQuality)
                                } else {
                                    PlaybackInfo.Builder(chain.playbackInfo())
                                }

                                try {
                                    playbackInfoBuilder.setSubtitles(videoInfo.subtitles)
                                    // Casting resumes at the start time of the track last loaded
                                    // locally, if any.
                                    currentTrackInfo?.let {
                                        playbackInfoBuilder.setInitialTime(it.initialTimecode)
                                    }

                                    val playbackInfo = playbackInfoBuilder.build()
                                    // Runs inside the try, so an exception here or from build
                                    // clears the playlist and refuses the load instead of sending
                                    // partial info.
                                    playbackInfo.selectedVideoQuality?.fetchUrl()
                                    chain.send(playbackInfo)
                                } catch (e: Exception) {
                                    castPlaylist.clear()
                                    onFailure(e)
                                }
                            }
                        })
                }
            })

            // The listener is added only after the interceptor is set, and onDestroy undoes both
            // in reverse.
            castManager?.addCastManagerListener(castManagerListener)
            castManager?.onResume()
        } catch (e: GooglePlayServicesNotAvailableException) {
            debugLog("Can't start CastManager. Reason: Google Services not available.")
        }
    }


    override fun onDestroy() {
        // The cast manager is paused before its listener is removed, and the player is torn down
        // before the service itself.
        castManager?.onPause()
        castManager?.removeCastManagerListener(castManagerListener)
        destroyPlayer()
        super.onDestroy()
    }

    private fun loadVideo(trackInfo: TrackInfo): Completable {
        // The subject emits a single value then completes, or errors with a Reason;
        // Completable.fromObservable turns that into completion or failure.
        val loadVideoCompletable: PublishSubject<Boolean> = PublishSubject.create()
        VHXClient.getInstance().loadVHXVideoInfo(trackInfo.trackID, object : FetchListener<VHXVideoInfo> {

            // Persists across the reload below because the same listener object is passed again,
            // which limits the token refresh to one attempt.
            private var retrying = false

            override fun onSuccess(videoInfo: VHXVideoInfo) {
                when (videoInfo.isLiveOrPending) {
                    true -> {
                        // Stays null if no player exists yet, and live events are ignored once the
                        // player has no controls.
                        vhxLiveStreamManager = vhxVideoPlayer?.let { player ->
                            player.loadVHXLiveVideo(
                                videoInfo,
                                { info ->
                                    info.playbackInfoBuilder.apply {
                                        videoInfo.customAdsUrl?.let { customAdsUrl ->
                                            setAdsUrl(customAdsUrl, true)
                                        }
                                    }.setAccentColor(trackInfo.trackAccentColor).build()
                                }, { event ->
                                    vhxVideoPlayer?.controls?.let { controls ->
                                        when (event) {
                                            is VHXLiveStreamManager.LiveEvent.Ready -> controls.profile = VimeoPlayerControlProfile.LIVE
                                            is VHXLiveStreamManager.LiveEvent.NotStarted -> {
                                                val message = controls.config.liveEventNotStarted
                                                controls.showLiveMessage(message)
                                            }
                                            is VHXLiveStreamManager.LiveEvent.NoFileFound -> {
                                                controls.onVideoPlayerError(VHXLiveStreamPlaybackFailedException())
                                            }
                                            is VHXLiveStreamManager.LiveEvent.Disconnected -> controls.onVideoPlayerStartedBuffering()
                                            is VHXLiveStreamManager.LiveEvent.PlaybackError -> {
                                                // Errors while the stream is started or disconnected
                                                // show buffering, treating them as recoverable; in
                                                // any other status they are shown as a failure.
                                                if (event.liveStatus in setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED)) {
                                                    controls.onVideoPlayerStartedBuffering()
                                                } else {
                                                    controls.onVideoPlayerError(VHXLiveStreamPlaybackFailedException(event.error))
                                                }
                                            }
                                            is VHXLiveStreamManager.LiveEvent.Ended -> {
                                                controls.notifyVideoEnded()
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    }
                    false -> {
                        // The saved quality preference caps both bitrate and video height for
                        // on-demand streams.
                        val selectedStreamQuality = VHXApplication.preferences.getStreamQuality()
                        vhxVideoPlayer?.loadVideo(videoInfo.playbackInfoBuilder.apply {
                            videoInfo.customAdsUrl?.let {
                                setAdsUrl(it, true)
                            }

                            setInitialTime(trackInfo.initialTimecode)

                            setMaxBitrate(selectedStreamQuality.maxBitrate)

                            setMaxVideoHeight(selectedStreamQuality.maxVideoHeight)

                            setAccentColor(trackInfo.trackAccentColor)
                        }.build())

                        vhxVideoPlayer?.startPlayback()
                    }
                }

                // Recorded after both the live and on-demand branches, so getPlayerFor can later
                // tell whether this track is already loaded.
                currentTrackInfo = trackInfo
                loadVideoCompletable.onNext(true)
                loadVideoCompletable.onComplete()
            }

            override fun onFailure(throwable: Throwable) {
                AnalyticsClient.logException(throwable)
                // Only a first Unauthorized failure triggers a token refresh and one more fetch
                // with this same listener; a second one falls through and is reported.
                if (!retrying && Reason.Unauthorized.throwableMessage == throwable.message) {
                    retrying = true
                    val token = VHXApplication.preferences.getPriorityOAuthToken()
                    RestClient.refreshToken(applicationContext, token)
                    VHXClient.getInstance().loadVHXVideoInfo(trackInfo.trackID, this)
                    return
                }

                // Any message other than the two known server responses becomes Reason.Unknown, so
                // callers never see the raw throwable.
                val reason = when (throwable.message) {
                    Reason.Unauthorized.throwableMessage -> Reason.Unauthorized
                    Reason.VideoNotFound.throwableMessage -> Reason.VideoNotFound
                    else -> Reason.Unknown
                }

                loadVideoCompletable.onError(reason)
            }
        })

        return Completable.fromObservable(loadVideoCompletable)
    }

    private fun loadOfflineVideo(offlineVideo: OfflineVideo, trackInfo: TrackInfo): Completable {
        val quality = offlineVideo.quality
        val path = offlineVideo.path
        val mimeType = offlineVideo.mimeType
        // The downloaded file path and quality replace the streaming ones; a null mime type from
        // the download keeps the track's own.
        val videoTrackInfo = trackInfo.copy(
            videoUrl = path,
            videoQuality = quality,
            mimeType = mimeType ?: trackInfo.mimeType
        )
        // Subtitles are optional: if fetching them or starting playback fails, the fallback below
        // starts the file again without them, and a missing file then fails the request with
        // FileNotFound.
        return offlineContentApi.getOfflineSubtitles(offlineVideo.id)
            .flatMapCompletable { subtitles ->
                val subtitleList = subtitles.map { it.toSubtitle() }
                initPlayerForOfflineVideo(
                    offlineVideo.path,
                    offlineVideo,
                    videoTrackInfo.copy(
                        subtitles = subtitleList
                    )
                )
            }
            .onErrorResumeNext {
                initPlayerForOfflineVideo(offlineVideo.path, offlineVideo, videoTrackInfo)
            }
    }

    private fun initPlayerForOfflineVideo(
        fileUrl: String?,
        offlineVideo: OfflineVideo?,
        trackInfo: TrackInfo
    ): Completable = Completable.fromCallable {
        val filePath = fileUrl?.removePrefix("file://")
        // The missing file is logged to analytics before the typed error is thrown.
        if (filePath == null || !File(filePath).exists()) {
            AnalyticsClient.logException(NullPointerException("Offline video file not found"))
            throw Reason.FileNotFound
        }

        // With no player this builds nothing, yet currentTrackInfo is still recorded below.
        vhxVideoPlayer?.run {
            val playbackInfo = PlaybackInfo.Builder(fileUrl)
                .setVideoId(trackInfo.trackID)
                .setInitialTime(trackInfo.initialTimecode.toInt())
                .setAdsUrl(trackInfo.adURI)
                .setSubtitles(trackInfo.subtitles)
                .setMimeType(trackInfo.mimeType)
                .setVideoTitle(trackInfo.trackTitle)
                .setVideoDescription(trackInfo.trackDescription)
                .setVideoDuration(trackInfo.trackDuration)
                .setVideoThumbnail(trackInfo.trackThumbnailURL)
                .setAccentColor(trackInfo.trackAccentColor)
                .setMediaDrmCallback(offlineVideo?.mediaDrmCallback)
                .setOfflineLicenseId(offlineVideo?.offlineLicenseId)
                .build()

            loadVideo(playbackInfo)
        }

        currentTrackInfo = trackInfo

        vhxVideoPlayer?.startPlayback()
    }

    private fun getNotificationBuilder(): NotificationCompat.Builder {
        // Creating a channel with an id that already exists doesn't add a second channel, so this
        // runs on every call.
        val channelIdKey = "VHXPlayerService"
        val channel = NotificationChannel(
            channelIdKey,
            Branded.iconName,
            NotificationManager.IMPORTANCE_LOW
        )
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.createNotificationChannel(channel)
        return NotificationCompat.Builder(this, channelIdKey)
    }

    fun startBackgroundAudio() {
        // Channels exist only on Android O and later, so older versions use the builder without a
        // channel id.
        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getNotificationBuilder()
            else NotificationCompat.Builder(this)

        val activityClass = when (Device.type) {
            Device.Type.TABLET -> HomeTabletActivity::class.java
            else -> HomeActivity::class.java
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, updating its target
        // between calls; tapping opens the home screen for this device type.
        val notificationIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, activityClass),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification id is the same on every call, so calling again replaces the
        // notification rather than adding another; setDefaults(0) with a null sound keeps it
        // silent.
        startForeground(
            187236,
            notificationBuilder
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(vhxVideoPlayer?.playbackInfo?.videoTitle)
                .setContentIntent(notificationIntent)
                .setContentText(getString(R.string.video_player_background_playback_notification_title_text))
                .setDefaults(0)
                .setSound(null)
                .build()
        )
    }

    fun getPlayerFor(
        trackInfo: TrackInfo,
        container: FrameLayout,
        isCasting: Boolean,
        ccPlaybackInfo: PlaybackInfo?
    ): VimeoOttPlayerResult {
        val currentPlayer = vhxVideoPlayer
        currentPlayer?.run {
            // A live stream is always rebuilt, even for the same track. Only a matching on-demand
            // track reuses the player, which is moved into the new container and plays as a new one does.
            if (trackInfo == currentTrackInfo && !trackInfo.isLiveStream) {
                setParentView(container)
                return VimeoOttPlayerResult(this, Completable.fromAction { play() })
            }
        }
        // Anything not reused is destroyed, which also clears currentTrackInfo and any live stream
        // manager.
        destroyPlayer()

        // The old player's views are cleared before the new player attaches to the container.
        container.removeAllViews()

        val vhxVideoPlayer = VHXVideoPlayer(container.context, container).apply {
            platformId = AnalyticsClient.getPlatformId()
            sessionId = AnalyticsClient.getSessionId()
            shouldSendVHXAnalytics = false
            shouldLoop = VHXApplication.preferences.getLoopVideos()
            // The new player shares this service's cast manager, which is null when casting is
            // off.
            castManager = this@VHXPlayerService.castManager
        }

        this.vhxVideoPlayer = vhxVideoPlayer

        // forPropertyKey may return null, in which case muxPlayerData stays null and the metadata
        // block is skipped.
        vhxVideoPlayer.muxPlayerData =
            VHXApplication.getString(
                if (VHXApplication.isUsingQaServer) R.string.mux_staging_key
                else R.string.mux_production_key
            )
                .let { muxKey -> MuxPlayerData.forPropertyKey(muxKey) }
                ?.apply {
                    playerName = "Android Mobile"
                    playerVersion = VHXApplication.versionName
                    subPropertyId = Branded.siteId
                    viewerUserId = VHXApplication.preferences.getUserIdOrNone()
                    videoContentType = trackInfo.contentType
                    videoSeries = trackInfo.parentName
                }

        // Looks up a saved download for the track on the computation scheduler; Room signals no
        // saved row with EmptyResultSetException.
        val playbackRequest = VimeoOTTApiClient.offlineContentApi.get(trackInfo.trackID)
            .subscribeOn(Schedulers.computation())
            .flatMapCompletable { offlineVideo ->
                if (isCasting || !offlineVideo.isCompleted) {
                    throw Reason.OfflinePlaybackUnavailable
                } else if (offlineVideo.hasDrm() && offlineVideo.isFromCastlabs()) {
                    throw Reason.UnsupportedDrmLicense
                } else {
                    loadOfflineVideo(offlineVideo, trackInfo)
                }
            }
            .onErrorResumeNext { error ->
                if (trackInfo.trackID == ccPlaybackInfo?.videoId) {
                    Completable.fromAction {
                        this@VHXPlayerService.vhxVideoPlayer?.syncWithCast()
                        currentTrackInfo = trackInfo
                    }
                } else if (error is EmptyResultSetException ||
                    error == Reason.OfflinePlaybackUnavailable
                ) {
                    // Streams from the server when no download exists or it can't be played
                    // locally.
                    loadVideo(trackInfo)
                } else {
                    // FileNotFound, UnsupportedDrmLicense and any other failure reach the
                    // subscriber unchanged.
                    throw error // No fallback operation necessary
                }
            }
        // Nothing has loaded yet; the caller must subscribe to playbackRequest to start playback.
        return VimeoOttPlayerResult(vhxVideoPlayer, playbackRequest)
    }

    /**
     * Called by getPlayerFor before a rebuild and by onDestroy; safe to call repeatedly since
     * every step tolerates nulls, and it leaves the service with no player, live manager or
     * current track.
     */
    fun destroyPlayer() {
        vhxLiveStreamManager?.destroy()
        vhxLiveStreamManager = null
        vhxVideoPlayer?.removeVideoPlayer()
        vhxVideoPlayer = null
        currentTrackInfo = null
    }
}
