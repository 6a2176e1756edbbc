/*
 * Builds app and player events stamped with user, device, platform and session data, and hands
 * them to the analytics integrations on one background thread. initLibraries has to run first:
 * until then integrations is empty and send reaches nothing. initLibraries also starts Sentry and
 * calls identify. sendEvent and vimeoAnalyticsListener both go through fill, which reads sessionId
 * and so can start a new session. An error thrown by one integration is caught for that
 * integration alone and passed to logException, which logs it and reports it to Sentry.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.util.Log
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseOptions
import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.core.VimeoAnalyticsListener
import io.branch.referral.Branch
import io.reactivex.disposables.Disposable
import io.sentry.android.core.SentryAndroid
import io.sentry.core.Sentry
import io.sentry.core.SentryLevel
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.extension.asInt
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.DeviceHelper

// 0.05 = 5 / 100:  5%
private const val RATE_LIMITING_PERCENT: Double = 0.05
// 30 minutes
private const val SESSION_INACTIVITY_LIMIT_IN_MINUTES: Long = 30L

/**
 * Sets up the analytics integrations (the platform's own collector, Segment, Firebase, Facebook and
 * Branch, each where the brand has it configured) and Sentry, keeps the platform and session ids,
 * and sends each event to every integration that tracks, one at a time off the main thread.
 */
object AnalyticsClient {

    private val context: Context
        get() = VHXApplication.context

    /**
     * With one thread, tasks run in the order they were submitted, so a slow integration call
     * holds up every later event.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Stays empty until initLibraries runs; the order of this list is the order in which send
     * reaches the integrations.
     */
    private var integrations: List<AnalyticsIntegration<*>> = emptyList()

    private var session = UUID.randomUUID().toString()
    /**
     * Starting at 0 means the first sessionId read, and the first read after reset, always makes a
     * new id, because now minus 0 is far past the limit.
     */
    private var lastActivity = 0L

    /**
     * The device's ANDROID_ID, or an id made for this run where the device gives none.
     */
    val deviceId: String by lazy { runCatching { DeviceIdProvider() }.getOrElse { UUID.randomUUID().toString() } }

    /**
     * Renaming the getter stops it from clashing on the JVM with the explicit getPlatformId below,
     * which is named like a default getter.
     */
    @get:JvmName("platformId")
    val platformId: Int
        get() = Branded.platformId

    fun getPlatformId(): Int = platformId

    /**
     * A new session starts after SESSION_INACTIVITY_LIMIT_IN_MINUTES without events.
     */
    @get:JvmName("sessionId")
    val sessionId: String
        /**
         * Each read counts as activity. Reads at minute 0 and minute 29 share an id, and a read at
         * minute 60, 31 idle minutes later, gets a new one. A gap of exactly 30 minutes keeps the
         * old id because the test is strict.
         */
        @Synchronized get() {
            val now = System.currentTimeMillis()
            if (now - lastActivity > TimeUnit.MINUTES.toMillis(SESSION_INACTIVITY_LIMIT_IN_MINUTES)) {
                session = UUID.randomUUID().toString()
            }
            lastActivity = now
            return session
        }

    fun getSessionId(): String = sessionId

    /**
     * The first true branch wins, so a Fire TV device reports fire-tv whatever its Device.type is.
     */
    private val platform: String
        get() = when {
            Device.isFireTv -> "fire-tv"
            Device.type == Device.Type.TV -> "android-tv"
            else -> "android"
        }

    fun initLibraries() {
        initSentry(VHXApplication.preferences.baseUrl)
        // Each optional integration is built only when its brand key or Firebase resource exists.
        // Segment is built before Branch so that Branch can receive Segment's anonymousId.
        val segment = Branded.segmentKey?.let {
            SegmentAnalyticsIntegration(context, it, VHXApplication.preferences.userId,
                Branded.defaultSegmentHeartbeatFrequency, Branded.defaultSegmentSendUserId)
        }
        val facebook = Branded.facebookAppId?.let {
            FacebookSdk.setApplicationId(it)
            FacebookSdk.sdkInitialize(context)
            FacebookAnalyticsIntegration(context, Branded.appPackage)
        }
        val branch = Branded.branchKey?.let {
            Branch.getAutoInstance(context, it)
            BranchAnalyticsIntegration(context, segment?.anonymousId)
        }
        val firebase = FirebaseOptions.fromResource(context)?.let { FirebaseAnalyticsIntegration(context) }
        // OTTAnalyticsIntegration is always included and comes first; listOfNotNull drops the
        // integrations that weren't configured.
        integrations = listOfNotNull(OTTAnalyticsIntegration(), segment, firebase, facebook, branch)
        integrations.forEach {
            // Only the third-party integrations follow Branded.enableAnalyticsTools; the
            // platform's own integration keeps its own tracking value.
            if (it !is OTTAnalyticsIntegration) it.isTrackingEnabled = Branded.enableAnalyticsTools
        }
        identify()
    }

    fun initSentry(baseUrl: String) {
        SentryAndroid.init(context, SentryOptionsConfiguration(baseUrl))
    }

    fun updateIntegrationsSettings(): List<Disposable> = integrations.mapNotNull { it.updateSettings() }

    fun identify() {
        val preferences = VHXApplication.preferences
        // Does nothing while no user id is stored; a missing email becomes an empty string.
        val userId = preferences.userId ?: return
        val email = preferences.getUserEmail("")
        val name = preferences.userName
        integrations.forEach { it.identify(userId, email, name) }
    }

    /**
     * Runs each integration's reset on the calling thread. Zeroing lastActivity under the same
     * lock as the sessionId getter makes the next event start a new session.
     */
    fun reset() {
        integrations.forEach { it.reset() }
        synchronized(this) { lastActivity = 0L }
    }

    fun sendScreenEvent(screen: Screen, parentCollectionId: Long? = null, videoId: Long? = null) =
        sendEvent(PlatformEventType.SCREEN, screen, parentCollectionId, videoId)

    /**
     * objectId names the item (an extra file) an event is about when it has no collection.
     */
    fun sendEvent(type: PlatformEventType, screen: Screen? = null, parentCollectionId: Long? = null, videoId: Long? = null, objectId: Long? = null) {
        val preferences = VHXApplication.preferences
        // fixedScreen, depending on login state, can replace the screen passed in. objectId
        // becomes collectionId only when parentCollectionId is null.
        val event = AnalyticsPlatformEvent(
            screenName = (type.fixedScreen(preferences.isLoggedIn) ?: screen)?.value,
            videoId = videoId,
            collectionId = parentCollectionId ?: objectId
        ).fill(type.value, "platform")
        send(SendEventAction(event))
    }

    /**
     * Hands the player's playback events on as video events.
     */
    val vimeoAnalyticsListener = VimeoAnalyticsListener { type, player ->
        val info: PlaybackInfo? = player.playbackInfo
        // Live playback reports the elapsed live time instead of the timecode. Milliseconds are
        // cut to whole seconds, so 90999 ms gives 90.
        val event = AnalyticsVideoEvent(
            videoId = info?.videoId,
            currentSrc = info?.videoUrl ?: "",
            currentType = info?.mimeType ?: "",
            currentSubtitle = player.selectedTextTrackId ?: "",
            timecode = TimeUnit.MILLISECONDS.toSeconds(if (info?.isLive == true) player.liveElapsedTime else player.currentTimecode).toInt(),
            duration = TimeUnit.MILLISECONDS.toSeconds(player.videoDuration).toInt(),
            isDrm = (info?.mediaDrmCallback != null).asInt(),
            isFullscreen = (player.fullscreenBehavior?.isFullscreen == true).asInt(),
            isLive = (info?.isLive == true).asInt(),
            isChromecast = player.isCasting.asInt()
        ).fill(type.value, "video")
        send { it.trackEvent(event) }
    }

    /**
     * Sets the shared fields on the event and returns the same object. Reading sessionId here
     * counts as activity and may start a new session.
     */
    private fun <T : AnalyticsEvent> T.fill(name: String, type: String): T = apply {
        val preferences = VHXApplication.preferences
        this.name = name
        this.type = type
        timestamp = System.currentTimeMillis()
        platformId = this@AnalyticsClient.platformId
        userId = preferences.userId
        userEmail = preferences.getUserEmail(null)
        deviceId = this@AnalyticsClient.deviceId
        sessionId = this@AnalyticsClient.sessionId
        device = DeviceHelper.getDeviceName()
        platform = this@AnalyticsClient.platform
        platformVersion = VHXApplication.versionName
        productId = Branded.id
        // siteId is null when Branded.siteId isn't a whole number.
        siteId = Branded.siteId.toLongOrNull()
    }

    fun registerPushToken(token: String) = send { it.registerPushToken(token) }

    /**
     * Runs the action on every integration that tracks, in order, on the analytics thread.
     */
    private fun send(action: (AnalyticsIntegration<*>) -> Unit) {
        // The filter runs inside each task, so a change to isTrackingEnabled affects tasks that
        // haven't run yet. runCatching is applied to each integration separately, so one that
        // throws doesn't stop the rest.
        executor.execute {
            integrations.filter { it.isTrackingEnabled }.forEach { runCatching { action(it) }.onFailure(::logException) }
        }
    }

    fun logException(throwable: Throwable?) {
        // A null throwable is still logged but nothing is sent to Sentry.
        Log.e("AnalyticsClient", throwable?.message, throwable)
        throwable?.let { Sentry.captureException(it) }
    }

    /**
     * Reports a sample (RATE_LIMITING_PERCENT) of the API's failed responses.
     */
    fun logApiFailure(path: String, code: Int) {
        // nextDouble is uniform in [0, 1), so about 5 of every 100 failures are reported.
        if (Random.nextDouble() < RATE_LIMITING_PERCENT) {
            Sentry.captureMessage("API failure $code on $path", SentryLevel.WARNING)
        }
    }
}
