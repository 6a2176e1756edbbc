package tv.vhx.api.analytics

import tv.vhx.api.analytics.models.AnalyticsPlatformEvent

/**
 * An action to send an event to a single analytics integration
 */
internal class SendEventAction(private val platformEvent: AnalyticsPlatformEvent): (AnalyticsIntegration<*>) -> Unit {
    /**
     * Sends the same event to every integration this action is applied to, whatever its type
     * parameter.
     */
    override fun invoke(it: AnalyticsIntegration<*>) { it.trackEvent(platformEvent) }
}
