/*
 * Base for each analytics destination; T is the event form that destination sends. trackEvent is
 * the entry point: it picks the parser by the event's runtime type and passes the parsed list to
 * track, and it drops any other AnalyticsEvent subtype. The other members are overridable hooks,
 * plus two fields: isTrackingEnabled, which AnalyticsClient checks before sending, and
 * lastTappedSubscription, which subclasses read while parsing.
 */
package tv.vhx.api.analytics

import io.reactivex.disposables.Disposable
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.inapp.Subscription

abstract class AnalyticsIntegration<T> {

    /**
     * Events tracking
     */
    abstract fun track(parsedEvents: List<T>)

    /**
     * Event parsing
     */
    abstract fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<T>
    abstract fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<T>

    /**
     * Tracking controls
     */
    open var isTrackingEnabled: Boolean = true

    /**
     * User setters
     */
    open fun identify(userId: String, email: String, name: String) {}
    open fun registerPushToken(token: String) {}
    open fun reset() {}

    /**
     * Global tracking state
     */
    open fun updateSettings(): Disposable? {
        // Null means the integration starts no settings update, and
        // AnalyticsClient.updateIntegrationsSettings leaves it out of its list.
        return null
    }

    /**
     * Integration specific subscription tracking
     */
    var lastTappedSubscription: Subscription? = null

    fun trackEvent(event: AnalyticsEvent) {
        if (event is AnalyticsVideoEvent) {
            track(parseVideoEvent(event))
        } else if (event is AnalyticsPlatformEvent) {
            track(parsePlatformEvent(event))
        }
    }
}
