package tv.vhx.api.analytics

import android.os.Bundle
import java.util.Currency

/**
 * An event for Facebook App Events: a custom event named in the bundle, or one of the standard
 * events with its price and currency.
 */
internal class FacebookEvent(
    val type: Type,
    val priceValue: Double? = null,
    val currency: Currency? = null,
    val bundle: Bundle
) {
    enum class Type { CUSTOM, INITIATED_CHECKOUT, PURCHASE, COMPLETED_REGISTRATION }
}
