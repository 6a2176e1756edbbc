/*
 * Holds one video playback analytics event as a mutable record that Gson maps to snake_case JSON
 * keys through SerializedName, together with the shared event fields that AnalyticsEvent requires.
 * Playback state such as position, duration and source sits next to flags stored as Int rather
 * than Boolean. Every constructor parameter has a default, so an instance can be created with no
 * arguments and filled in through setters.
 */
package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * The is-prefixed flag setters use JvmName so Java callers see setIsDrm and similar names instead
 * of Kotlin's default setDrm. isAirplay is a val, so it has no setter at all.
 */
class AnalyticsVideoEvent(
    override var id: Long = 0,

    @SerializedName("timestamp")
    override var timestamp: Long = 0,

    @SerializedName("name")
    override var name: String = "",

    @SerializedName("type")
    override var type: String = "",

    @SerializedName("platform_id")
    override var platformId: Int = 0,

    @SerializedName("user_id")
    override var userId: String? = null,

    @SerializedName("user_email")
    override var userEmail: String? = null,

    @SerializedName("device_id")
    override var deviceId: String = "",

    @SerializedName("session_id")
    override var sessionId: String = "",

    @SerializedName("device")
    override var device: String = "",

    @SerializedName("platform")
    override var platform: String = "",

    @SerializedName("platform_version")
    override var platformVersion: String = "",

    @SerializedName("seconds")
    var seconds: Int? = null,

    @SerializedName("video_id")
    override var videoId: Long? = null,

    @SerializedName("collection_id")
    override var collectionId: Long? = null,

    @SerializedName("current_src")
    var currentSrc: String = "",

    @SerializedName("current_type")
    var currentType: String = "",

    @SerializedName("current_subtitle")
    var currentSubtitle: String = "",

    @SerializedName("timecode")
    var timecode: Int = 0,

    @SerializedName("duration")
    var duration: Int = 0,

    @SerializedName("is_drm")
    @set:JvmName("setIsDrm") var isDrm: Int = 0,

    @SerializedName("is_fullscreen")
    @set:JvmName("setIsFullscreen") var isFullscreen: Int = 0,

    @SerializedName("is_live")
    @set:JvmName("setIsLive") var isLive: Int = 0,

    @SerializedName("is_trailer")
    @set:JvmName("setIsTrailer") var isTrailer: Int = 0,

    @SerializedName("is_chromecast")
    @set:JvmName("setIsChromecast") var isChromecast: Int = 0,

    @SerializedName("is_airplay")
    val isAirplay: Int = 0,

    @SerializedName("product_id")
    override var productId: Long? = null,

    @SerializedName("site_id")
    override var siteId: Long? = null

) : AnalyticsEvent
