/*
 * The body of getMarketingOptInDefault: one flag that is the opt-in's default.
 */
package tv.vhx.api

data class MarketingOptInDefault(
    val default: Boolean
)
