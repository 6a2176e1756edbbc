/*
 * Sends every platform event to the Facebook App Events logger as a custom event, named by the
 * name entry of its bundle when there is one. When a subscription was last tapped, it also sends a
 * standard event for checkout, purchase or registration. parsePlatformEvent builds FacebookEvent
 * values, and track picks the logger call from each event's type. The logger is created on first
 * use, and only while tracking is enabled; with tracking off, every log call is skipped. Video
 * events produce nothing.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.utils.getPriceValue

/**
 *  Facebook SDK Integration
 */

const val CONTENT_TYPE_SUBSCRIPTION = "subscription"

/**
 * Registration method sent with completed-registration events.
 */
const val REGISTRATION_METHOD_PURCHASE = "purchase"
/**
 * Bundle key that track reads a custom event's name from.
 */
const val PARAMETER_NAME = "name"

internal class FacebookAnalyticsIntegration(context: Context, private val appPackage: String) : AnalyticsIntegration<FacebookEvent>() {

    private val applicationContext: Context = context.applicationContext

    /**
     * Returns null while tracking is off, so every ?. call in track does nothing. The first read
     * with tracking on creates the logger and keeps it for later reads.
     */
    private var facebookLogger: AppEventsLogger? = null
        get() = if (isTrackingEnabled) {
                    field ?: AppEventsLogger.newLogger(applicationContext).also { field = it }
                } else {
                    null
                }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<FacebookEvent> {
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<FacebookEvent> {
        // Build a typed Facebook event for the last tapped subscription,
        // sent alongside the custom event
        val facebookEvent: FacebookEvent? = lastTappedSubscription?.let {
            when (platformEvent.name) {
                PlatformEventType.SUBSCRIBE_TAPPED.value -> {
                    buildInitiatedCheckoutEvent(it)
                }
                PlatformEventType.CONVERSION.value -> {
                    buildPurchaseEvent(it)
                }
                PlatformEventType.ACCOUNT_CREATED.value -> {
                    buildCompletedRegistrationEvent()
                }
                else -> {
                    null
                }
            }
        }

        // The custom event always comes first. A conversion with a tapped subscription that has a
        // currency gives two events, custom then purchase; if the currency is null, only the
        // custom event is sent.
        return if (facebookEvent != null) {
            listOf(platformEvent.toFacebookCustomEvent(), facebookEvent)
        } else {
            listOf(platformEvent.toFacebookCustomEvent())
        }
    }

    override fun track(parsedEvents: List<FacebookEvent>) {
        for (facebookEvent in parsedEvents) {
            when (facebookEvent.type) {
                FacebookEvent.Type.INITIATED_CHECKOUT -> {
                    // Checkout and purchase events are skipped when priceValue is null.
                    facebookEvent.priceValue?.let {
                        facebookLogger?.logEvent(
                            AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,
                            it.toDouble(),
                            facebookEvent.bundle
                        )
                    }
                }
                FacebookEvent.Type.PURCHASE -> {
                    facebookEvent.priceValue?.let {
                        facebookLogger?.logPurchase(
                            BigDecimal(it.toDouble()),
                            facebookEvent.currency,
                            facebookEvent.bundle
                        )
                    }
                }
                FacebookEvent.Type.COMPLETED_REGISTRATION -> {
                    facebookLogger?.logEvent(
                        AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,
                        facebookEvent.bundle
                    )
                }
                else -> {
                    // Facebook needs the event name
                    facebookEvent.bundle.getString(PARAMETER_NAME)?.let {
                        // A custom event whose bundle has no name is not logged.
                        facebookLogger?.logEvent(it, facebookEvent.bundle)
                    }
                }
            }
        }
    }

    override fun reset() {
        // A call on the Facebook SDK itself, so it works even if no logger was ever created.
        AppEventsLogger.clearUserData()
    }

    /**
     * A custom event carries only the bundle, with no price or currency.
     */
    private fun AnalyticsPlatformEvent.toFacebookCustomEvent(): FacebookEvent =
        FacebookEvent(
            FacebookEvent.Type.CUSTOM,
            bundle = toBundle()
        )

    /**
     * The content id is the app package, not the subscription. The item count is always 1, payment
     * info is always marked available, and the currency entry may be null.
     */
    private fun buildInitiatedCheckoutEvent(subscription: Subscription): FacebookEvent =
        FacebookEvent(
            FacebookEvent.Type.INITIATED_CHECKOUT,
            priceValue = subscription.getPriceValue(),
            bundle = Bundle().apply {
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, CONTENT_TYPE_SUBSCRIPTION)
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, appPackage)
                putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1)
                putBoolean(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, true)
                putString(AppEventsConstants.EVENT_PARAM_CURRENCY, subscription.currencyCode)
            }
        )

    private fun buildCompletedRegistrationEvent(): FacebookEvent =
        FacebookEvent(
            FacebookEvent.Type.COMPLETED_REGISTRATION,
            bundle = Bundle().apply {
                putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, REGISTRATION_METHOD_PURCHASE)
            }
        )

    private fun buildPurchaseEvent(subscription: Subscription): FacebookEvent? =
        if (subscription.currencyCode != null) {
            // Currency.getInstance throws on a code that isn't an ISO 4217 currency. The exception
            // leaves parsePlatformEvent before track runs, so neither event is sent, and
            // AnalyticsClient.send catches it and logs it.
            FacebookEvent(
                FacebookEvent.Type.PURCHASE,
                priceValue = subscription.getPriceValue(),
                currency = Currency.getInstance(subscription.currencyCode),
                bundle = Bundle().apply {
                    putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, CONTENT_TYPE_SUBSCRIPTION)
                    putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, appPackage)
                    putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1)
                }
            )
        } else {
            // We can't really call it a purchase if we don't know what currency, just invalidate the event
            null
        }
}
