package tv.vhx.inapp

import tv.vhx.api.models.JSONModel

/**
 * A store purchase as the server's billing payloads need it: Google's package, product and token,
 * or Amazon's receipt (as purchaseToken), user and marketplace.
 */
data class PurchaseData(
    val packageName: String,
    val productId: String,
    val purchaseToken: String,
    val amazonUserId: String? = null,
    val amazonMarketPlace: String? = null
) : JSONModel()
