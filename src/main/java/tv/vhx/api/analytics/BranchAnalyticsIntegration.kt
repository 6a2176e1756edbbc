/*
 * Turns subscription purchase events into Branch standard commerce events, and links Branch to the
 * user id and to Segment's anonymous id. Output comes only from platform events, and only when all
 * of these hold: lastTappedSubscription is set, it has a currency and a positive price, the event
 * is purchase-started or conversion, and the subscription id is the brand's yearly or monthly id.
 * Every other case gives an empty list. Setting isTrackingEnabled also switches Branch's own
 * tracking.
 */
package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.CurrencyType
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.utils.getPriceValue
import tv.vhx.util.Branded

/**
 * Branch Analytics Integration
 */

internal class BranchAnalyticsIntegration(context: Context, segmentAnonymousId: String?) : AnalyticsIntegration<BranchEvent>() {

    private val applicationContext: Context = context.applicationContext

    /**
     * Makes Branch requests carry the same anonymous id that Segment uses.
     */
    init {
        segmentAnonymousId?.let {
            Branch.getInstance(applicationContext).setRequestMetadata(
              "\$segment_anonymous_id", it)
        }
    }

    /**
     * The initializer writes the field directly without running the setter, so Branch hears about
     * tracking only once AnalyticsClient assigns the property.
     */
    override var isTrackingEnabled: Boolean = super.isTrackingEnabled
        set(value) {
            Branch.getAutoInstance(applicationContext).disableTracking(!value)
            field = value
        }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<BranchEvent> {
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<BranchEvent> {
        // Only attempt to generate events from platform events if we know what subscription triggered the events
        val subscription: Subscription = lastTappedSubscription ?: return emptyList()

        // Skip subscriptions without a currency or a positive price
        if (subscription.currencyCode == null || subscription.getPriceValue() <= 0) {
            return emptyList()
        }

        // Map the platform event to a Branch standard event
        val eventName = platformEvent.name
        val event =
            when (eventName) {
                PlatformEventType.PURCHASE_STARTED.value -> {
                    BRANCH_STANDARD_EVENT.INITIATE_PURCHASE
                }
                PlatformEventType.CONVERSION.value -> {
                    BRANCH_STANDARD_EVENT.PURCHASE
                }
                else -> {
                    // This return leaves parsePlatformEvent itself, not only the when.
                    return emptyList()
                }
            }

        val subscriptionId = subscription.id
        // A subscription whose id equals Branded.monthlySubscriptionId gets the description
        // monthly; any id matching neither configured id gives no event.
        val duration =
            when (subscriptionId) {
                Branded.yearlySubscriptionId -> {
                    "yearly"
                }
                Branded.monthlySubscriptionId -> {
                    "monthly"
                }
                else -> {
                    return emptyList()
                }
            }

        //
        // Create Branch event
        //

        return BranchEvent(event).apply {
            setCurrency(CurrencyType.getValue(subscription.currencyCode))
            setRevenue(subscription.getPriceValue())
            // The transaction id is the subscription id, so repeated purchases of one plan share
            // it.
            setTransactionID(subscription.id)
            setDescription(duration)
        }.let {
            listOf(it)
        }
    }

    override fun track(parsedEvents: List<BranchEvent>) {
        for (event in parsedEvents) {
            event.logEvent(applicationContext)
        }
    }

    /**
     * Only userId reaches Branch; email and name aren't used.
     */
    override fun identify(userId: String, email: String, name: String) {
        Branch.getInstance(applicationContext).setIdentity(userId)
    }

    override fun reset() {
        // Logging out clears the identity set in identify.
        Branch.getInstance(applicationContext).logout()
    }
}
