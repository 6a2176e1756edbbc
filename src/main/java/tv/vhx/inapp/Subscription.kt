package tv.vhx.inapp

/**
 * A subscription plan the store offers: its store id and its price as the store formats it.
 */
data class Subscription(
    val id: String,
    val price: String?,
    val currencyCode: String?
)
