/*
 * Sends the app's video and platform analytics to Segment, with the Appboy and Appsflyer
 * integrations attached. Incoming events go through parseVideoEvent or parsePlatformEvent, which
 * rename them to Segment event names and turn them into Properties lists; track then sends each
 * entry as a screen, an order-completed or a plain track call. Identity calls share the persisted
 * SegmentPreferences flags with updateSettings, which can change the user-id mode and replay the
 * last identify. Every Segment call goes through the process-wide Analytics instance and is
 * skipped when that getter yields null.
 */
package tv.vhx.api.analytics

import android.content.Context

import com.appboy.Appboy
import com.segment.analytics.Analytics
import com.segment.analytics.Options
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.segment.analytics.android.integrations.appboy.AppboyIntegration
import com.segment.analytics.android.integrations.appsflyer.AppsflyerIntegration
import com.vimeo.player.core.VideoEventType

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.isEmail
import tv.vhx.sharedpreferences.SegmentPreferences

class SegmentAnalyticsIntegration(
        context: Context,
        segmentKey: String?,
        userId: String?,
        private val defaultHeartbeatFrequency: Int,
        private val defaultSendUserId: Boolean
) : AnalyticsIntegration<Properties>() {

    /**
     * Keys for the transaction options context and for the single externalIds entry that maps the
     * user id to the "users" collection.
     */
    companion object {
        const val TRANSACTION_KEY = "transaction"
        const val TRANSACTION_PRODUCT_ID_KEY = "product_id"
        const val TRANSACTION_PRODUCT_SKU_KEY = "product_sku"
        const val SEGMENT_NAME_ORDER_COMPLETED = "Order Completed"

        const val TRAITS_NAME_KEY = "name"
        const val TRAITS_VIMEO_ID_KEY = "vimeo_id"
        const val TRAITS_EMAIL_KEY = "email"

        const val EXTERNAL_IDS_KEY = "externalIds"
        const val EXTERNAL_IDS_ID_KEY = "id"
        const val EXTERNAL_IDS_TYPE_KEY = "type"
        const val EXTERNAL_IDS_TYPE_VALUE = "vimeo_id"
        const val EXTERNAL_IDS_COLLECTION_KEY = "collection"
        const val EXTERNAL_IDS_COLLECTION_VALUE = "users"
        const val EXTERNAL_IDS_ENCODING_KEY = "encoding"
        const val EXTERNAL_IDS_ENCODING_VALUE = "none"
    }

    /**
     * Each entry's value is the Segment event name sent when playback first passes its fraction of
     * the duration.
     */
    enum class QuartileEvent(val value: String, private val thresholdPercent: Double) {
        SEGMENT_25_CONTENT_COMPLETED("25% Content Completed", 0.25),
        SEGMENT_50_CONTENT_COMPLETED("50% Content Completed", 0.5),
        SEGMENT_75_CONTENT_COMPLETED("75% Content Completed", 0.75),
        SEGMENT_VIDEO_CONTENT_COMPLETED("Video Content Completed", 0.90);

        /**
         * Fires only on the tick that crosses the threshold. Example: duration 100 and fraction
         * 0.25 give ceil(25.0) = 25; timeCode 30 with step 10 passes (30 >= 25 and 20 < 25), and
         * the next tick at 40 fails (30 < 25 is false). The ceiling keeps fractional thresholds
         * whole: duration 95 at 0.90 gives 86.
         */
        fun justReachedThreshold(timeCode: Int, duration: Int, timeCodeStep: Int): Boolean {
            return Math.ceil(thresholdPercent * duration).let { threshold ->
                timeCode >= threshold &&
                        timeCode - timeCodeStep < threshold
            }
        }
    }

    private val applicationContext: Context = context.applicationContext
    val preferences = SegmentPreferences(applicationContext)

    /**
     * Holds userId, email and name from the latest identify, so updateSettings can resend them.
     * reset clears it.
     */
    var lastIdentifyParams: Triple<String, String, String>? = null

    /**
     * Starts from the superclass default; the override below keeps it in step with Segment's
     * opt-out state.
     */
    private var trackingEnabled = super.isTrackingEnabled

    /**
     * Looked up again on each access rather than cached.
     */
    private val singleton: Analytics?
        get() = Analytics.with(applicationContext)

    val anonymousId: String?
        get() = singleton?.analyticsContext?.traits()?.anonymousId()

    override var isTrackingEnabled: Boolean
        get() = trackingEnabled
        set(value) {
            // Segment takes the inverse flag, so enabling tracking means optOut(false).
            singleton?.optOut(!value)
            trackingEnabled = value
        }

    init {
        // With a null or blank key no instance is built or registered here.
        segmentKey?.let {
            if (it.isNotBlank()) {
                Analytics.Builder(applicationContext, it).apply {
                    use(AppboyIntegration.FACTORY)
                    use(AppsflyerIntegration.FACTORY)
                    trackApplicationLifecycleEvents()
                }.build().let { analytics ->
                    updateExternalIds(analytics, userId)
                    Analytics.setSingletonInstance(analytics)
                }
            }
        }
    }

    /**
     * Unmapped names, including the error event, yield an empty list. A time update can expand
     * into zero, one or several entries: an optional heartbeat plus any quartiles crossed on this
     * tick.
     */
    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<Properties> {
        return videoEvent.toSegmentProperties()?.let { segmentEvent ->
            mutableListOf<Properties>().apply {
                if (videoEvent.name == VideoEventType.TIMEUPDATE.value) {
                    // The value saved by updateSettings wins over the constructor default.
                    val heartbeatFrequency = preferences.heartbeatFrequency ?: defaultHeartbeatFrequency
                    segmentEvent["seconds"] = heartbeatFrequency

                    // Time heartbeat event
                    if (heartbeatFrequency > 0 && videoEvent.timecode % heartbeatFrequency == 0) {
                        add(segmentEvent)
                    }

                    // Quartile events
                    QuartileEvent.values().filter {
                        // The step of 10 has to match the spacing of time updates for each
                        // crossing to be caught exactly once. The duration > 0 test drops events
                        // with no duration, where every threshold would be 0.
                        it.justReachedThreshold(
                                timeCode = videoEvent.timecode,
                                duration = videoEvent.duration,
                                timeCodeStep = 10
                        ) && videoEvent.duration > 0 && videoEvent.timecode >= 0
                    }.forEach {
                        // Each quartile event copies the heartbeat properties, "seconds" included,
                        // and only swaps the name.
                        Properties().apply {
                            putAll(segmentEvent)
                            put("name", it.value)
                        }.also { event ->
                            add(event)
                        }
                    }
                } else if (videoEvent.name != VideoEventType.ERROR.value) {
                    add(segmentEvent)
                }
            }
        } ?: emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<Properties> {
        return platformEvent.toSegmentProperties()?.let { segmentEvent ->
            listOf(segmentEvent)
        } ?: emptyList()
    }

    /**
     * Each event's "name" must already be a Segment name from parseEventName. Screen events use
     * their "view" value as the screen name.
     */
    override fun track(parsedEvents: List<Properties>) {
        parsedEvents.forEach { event ->
            event.getString("name").also { name ->
                when (name) {
                    PlatformEventType.SCREEN.value -> {
                        singleton?.screen(event.getString("view"), event)
                    }
                    SEGMENT_NAME_ORDER_COMPLETED -> {
                        // A product id of 0 or below is sent as null inside the transaction
                        // context.
                        singleton?.track(name, event, optionsWithTransaction(
                                event.getLong(TRANSACTION_PRODUCT_ID_KEY, 0L).takeIf { it > 0L }))
                    }
                    else -> {
                        singleton?.track(name, event)
                    }
                }
            }
        }
    }

    /**
     * The params are saved before the sent-flag check, so a later settings change can replay them.
     * Once hasSentSegmentIdentify is true, further calls send nothing until reset or
     * updateSettings clears the flag.
     */
    override fun identify(userId: String, email: String, name: String) {
        lastIdentifyParams = Triple(userId, email, name)
        singleton?.takeIf {
            !(preferences.hasSentSegmentIdentify ?: false)
        }?.let {
            updateExternalIds(it, userId)
            Traits().apply {
                put(TRAITS_VIMEO_ID_KEY, userId)
                // An email that fails isEmail and a blank name are both put as null.
                put(TRAITS_EMAIL_KEY, email.takeIf { it.isEmail() })
                put(TRAITS_NAME_KEY, name.takeIf { it.isNotBlank() })
            }.let {
                // When sending the user id is off, the stored identity is reset first and traits
                // go out with a null user id. The vimeo_id trait is still included.
                if (preferences.sendUserId ?: defaultSendUserId) {
                    singleton?.identify(userId, it, null)
                } else {
                    singleton?.apply {
                        reset()
                        identify(null, it, null)
                    }
                }
            }
            // Flushes at once so the identify goes out without waiting for the next batch.
            singleton?.flush()
            preferences.hasSentSegmentIdentify = true
        }
    }

    /**
     * Blanks the external id before Segment's own reset and clears the sent flag, so the next
     * identify call goes out again.
     */
    override fun reset() {
        lastIdentifyParams = null
        singleton?.apply {
            updateExternalIds(this, null)
            reset()
        }
        preferences.hasSentSegmentIdentify = false
    }

    override fun registerPushToken(token: String) {
        // The push token is registered only once the "Appboy" integration reports it is ready.
        singleton?.onIntegrationReady<Any>("Appboy") {
            Appboy.getInstance(applicationContext).registerAppboyPushMessages(token)
        }
    }

    /**
     * Fetches remote Segment settings on the io scheduler; the empty error handler leaves the
     * stored settings unchanged on failure.
     */
    override fun updateSettings(): Disposable {
        return VimeoOTTApiClient.publicApi.getSegmentSettings()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    response.heartbeatFrequency?.let { frequency ->
                        preferences.heartbeatFrequency = frequency
                    }
                    // The current mode is compared with the saved preference or the default, so a
                    // response equal to it changes nothing.
                    val currentSendUserId = (preferences.sendUserId ?: defaultSendUserId)
                    if (response.sendUserId != null && response.sendUserId != currentSendUserId) {
                        // Clearing the sent flag before the replay lets identify send again under
                        // the new user-id mode.
                        preferences.apply {
                            sendUserId = response.sendUserId
                            hasSentSegmentIdentify = false
                        }
                        lastIdentifyParams?.also {
                            identify(it.first, it.second, it.third)
                        }
                    }
                }, {})
    }

    /**
     * Overwrites the externalIds context with a one-entry array; a null userId keeps the entry but
     * with a null id.
     */
    private fun updateExternalIds(analytics: Analytics, userId: String?) {
        analytics.analyticsContext
                .put(EXTERNAL_IDS_KEY, arrayOf(
                        mapOf(
                                EXTERNAL_IDS_ID_KEY to userId,
                                EXTERNAL_IDS_TYPE_KEY to EXTERNAL_IDS_TYPE_VALUE,
                                EXTERNAL_IDS_COLLECTION_KEY to EXTERNAL_IDS_COLLECTION_VALUE,
                                EXTERNAL_IDS_ENCODING_KEY to EXTERNAL_IDS_ENCODING_VALUE
                        )
                ))
    }

    /**
     * Builds Options whose transaction context holds the product id and the SKU
     * of the last tapped subscription.
     * @param productId the purchased product id, or null
     * @return the Options carrying the transaction context
     */
    private fun optionsWithTransaction(productId: Long?): Options {
        // Both values may be null: productId when track found no positive id, and the SKU when no
        // subscription was tapped.
        return Options().putContext(TRANSACTION_KEY, mapOf(
                TRANSACTION_PRODUCT_ID_KEY to productId,
                TRANSACTION_PRODUCT_SKU_KEY to lastTappedSubscription?.id
        ))
    }

    /**
     * The event's own map is copied first, so the Segment name overwrites any "name" it held.
     * Returns null when the name has no Segment mapping.
     */
    private fun AnalyticsEvent.toSegmentProperties(): Properties? {
        parseEventName(name)?.also { segmentName ->
            return Properties().apply {
                putAll(toMap())
                put("name", segmentName)
            }
        }
        return null
    }

    /**
     * Error events and unknown names map to null, so they are never sent.
     */
    private fun parseEventName(eventName: String?): String? {
        return when (eventName) {
            // Video Events
            VideoEventType.ERROR.value -> null
            VideoEventType.FIRST_PLAY.value -> "Video Playback Started"
            VideoEventType.PLAY.value -> "Video Playback Resumed"
            VideoEventType.PAUSE.value -> "Video Playback Paused"
            VideoEventType.START_BUFFERING.value -> "Video Playback Buffer Started"
            VideoEventType.END_BUFFERING.value -> "Video Playback Buffer Completed"
            VideoEventType.TIMEUPDATE.value -> "Video Content Playing"
            VideoEventType.SEEKING.value -> "Video Playback Seek Started"
            VideoEventType.SEEK.value -> "Video Playback Seek Completed"
            VideoEventType.ENDED.value -> "Video Content Ended"
            VideoEventType.AD_STARTED.value -> "Video Ad Started"
            VideoEventType.AD_FINISHED.value -> "Video Ad Completed"
            VideoEventType.AD_FAIL.value -> "Video Ad Failed"
            VideoEventType.AD_SKIP.value -> "Video Ad Skipped"
            VideoEventType.AD_CLICKED.value -> "Video Ad Clicked"

            // Platform Events
            PlatformEventType.INSTALL.value -> "App Installed"
            PlatformEventType.BROWSE.value -> "Browse Selected"
            PlatformEventType.SIGN_UP.value -> "Sign Up Viewed"
            PlatformEventType.SIGN_UP_STARTED.value -> "Signed Up"
            PlatformEventType.SIGN_IN.value -> "Sign In Viewed"
            PlatformEventType.SUBSCRIBE_TAPPED.value -> "Subscription Plan Chosen"
            PlatformEventType.PURCHASE_STARTED.value -> "Checkout Started"
            PlatformEventType.CONVERSION.value -> SEGMENT_NAME_ORDER_COMPLETED
            PlatformEventType.ACCOUNT_CREATED.value -> "Account Created"
            PlatformEventType.REGISTRATION_COMPLETED.value -> "Registration Completed"
            PlatformEventType.AUTHENTICATION.value -> "Sign In Complete"
            PlatformEventType.ADD_MY_LIST.value -> "Added to Watch List"
            PlatformEventType.RM_MY_LIST.value -> "Removed from Watch List"
            PlatformEventType.NOTIFICATION_PROMPT_TRIGGERED.value -> "Notification Prompt Shown"
            PlatformEventType.NOTIFICATION_PROMPT_CLOSED.value -> "Notification Prompt Dismissed"
            PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED.value -> "Notifications Accepted"
            PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW.value -> "Marketing Opt-in Shown"
            PlatformEventType.COMMUNICATIONS_CONFIRMATION_OPT_OUT.value -> "Marketing Opt-in User Opted Out"
            PlatformEventType.EXTRA_VIEWED.value -> "Extra Content Viewed"
            PlatformEventType.VIDEO_DOWNLOAD_STARTED.value -> "Video Download Started"
            PlatformEventType.VIDEO_DOWNLOAD_COMPLETED.value -> "Video Download Completed"
            PlatformEventType.VIDEO_COMMENT.value -> "Video Comment Added"
            // Screen and quartile names are already Segment names and pass through unchanged.
            PlatformEventType.SCREEN.value,
            QuartileEvent.SEGMENT_25_CONTENT_COMPLETED.value,
            QuartileEvent.SEGMENT_50_CONTENT_COMPLETED.value,
            QuartileEvent.SEGMENT_75_CONTENT_COMPLETED.value,
            QuartileEvent.SEGMENT_VIDEO_CONTENT_COMPLETED.value -> {
                eventName
            }
            else -> null
        }
    }
}
