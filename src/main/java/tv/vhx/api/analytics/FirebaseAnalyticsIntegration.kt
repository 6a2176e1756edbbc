/*
 * Forwards platform analytics events to Firebase Analytics as bundles, and drops video events
 * because parseVideoEvent returns an empty list. Each platform event becomes one bundle, and track
 * logs it under the event name stored in its "name" string. Turning tracking on or off is passed
 * to Firebase's collection switch and also kept in a local flag.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

class FirebaseAnalyticsIntegration(context: Context): AnalyticsIntegration<Bundle>() {

    private val applicationContext = context.applicationContext
    private val firebaseAnalytics: FirebaseAnalytics
        get() = FirebaseAnalytics.getInstance(applicationContext)

    /**
     * Starts from the base class's value at construction; after that the getter reads only this
     * copy.
     */
    private var trackingEnabled = super.isTrackingEnabled

    init {
        FirebaseApp.initializeApp(applicationContext)
    }
    
    override var isTrackingEnabled: Boolean
        get() = trackingEnabled
        set(value) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(value)
        trackingEnabled = value
    }
    
    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<Bundle> = listOf()

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<Bundle> = listOf(platformEvent.toBundle())

    override fun track(parsedEvents: List<Bundle>) {
        // A bundle with no "name" string is skipped without being logged.
        parsedEvents.forEach { event ->
            event.getString("name")?.let { eventName ->
                firebaseAnalytics.logEvent(eventName, event)
            }
        }
    }
}
