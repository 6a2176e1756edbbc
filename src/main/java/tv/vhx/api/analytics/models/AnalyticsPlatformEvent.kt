/*
 * Holds one analytics event as a mutable record that Gson converts to and from JSON, each
 * annotation giving a property's snake_case key. It fills the AnalyticsEvent contract and adds a
 * screen name of its own.
 */
package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor: numbers start at
 * 0, required strings empty, and optional user and content ids null. id has no annotation, so Gson
 * keys it by its field name, while screenName maps to the key view.
 */
data class AnalyticsPlatformEvent(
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
        @SerializedName("view")
        var screenName: String? = null,
        @SerializedName("product_id")
        override var productId: Long? = null,
        @SerializedName("site_id")
        override var siteId: Long? = null,
        @SerializedName("video_id")
        override var videoId: Long? = null,
        @SerializedName("collection_id")
        override var collectionId: Long? = null
): AnalyticsEvent
