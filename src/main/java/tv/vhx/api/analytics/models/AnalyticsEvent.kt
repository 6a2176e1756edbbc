/*
 * Defines the shape shared by cached analytics events and converts them to and from generic forms.
 * toMap runs the object through Gson to JSON and back into a map. toBundle fills an Android Bundle
 * from that map. fromMap reverses the process by picking the concrete class from the "type" entry.
 */
package tv.vhx.api.analytics.models

import android.os.Bundle
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

interface AnalyticsEvent {

    var id: Long
    var siteId: Long?
    var collectionId: Long?
    var productId: Long?
    var videoId: Long?
    var name: String
    var type: String
    var platform: String
    var platformVersion: String
    var platformId: Int
    var userId: String?
    var userEmail: String?
    var timestamp: Long
    var deviceId: String
    var sessionId: String
    var device: String

    /**
     * toMap parses numbers with LONG_OR_DOUBLE, so a whole number such as timestamp goes in with
     * putLong. Fractions, booleans and strings all pass through toString.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            toMap().forEach {
                val value = it.value

                when (value) {
                    is Int -> {
                        putInt(it.key, value)
                    }
                    is Long -> {
                        putLong(it.key, value)
                    }
                    else -> {
                        putString(it.key, value.toString())
                    }
                }
            }
        }
    }

    // Serializes the event to a map, leaving out the local "id" field.
    fun toMap(): Map<String, Any?> {
        val gson = GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(object: ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes?): Boolean {
                    return f?.name == "id"
                }

                override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                    return false
                }
            }).create()

        val json = gson.toJson(this)
        return gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type)
    }


    companion object {
        const val PROPERTY_VIEW_KEY = "view"
        const val PROPERTY_NAME_KEY = "name"
        const val PROPERTY_SECONDS_KEY = "seconds"
        const val PROPERTY_PRODUCT_ID_KEY = "product_id"

        fun fromMap(mapSource: Map<String, Any?>) : AnalyticsEvent? {
            val gson = Gson()
            val json = gson.toJson(mapSource)
            // Dispatches on the type entry: {"type":"video", ...} decodes as AnalyticsVideoEvent,
            // and a missing or unknown type returns null.
            return when (mapSource["type"]) {
                "video" -> {
                    gson.fromJson(json, AnalyticsVideoEvent::class.java)
                }
                "platform" -> {
                    gson.fromJson(json, AnalyticsPlatformEvent::class.java)
                }
                else -> {
                    return null
                }
            }
        }
    }


}
