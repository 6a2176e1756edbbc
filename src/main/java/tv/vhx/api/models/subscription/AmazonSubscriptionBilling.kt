/*
 * Gson-mapped billing body for an Amazon subscription: receipt, Amazon user and optional purchase
 * details, with provider "amazon" unless overridden.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import tv.vhx.inapp.AmazonSubscriptionHandler

data class AmazonSubscriptionBilling(
    @SerializedName("receipt_id")                   val receiptId: String,
    @SerializedName("user_id")                      val userId: String?,
    @SerializedName("purchase")                     val purchase: AmazonPurchase? = null,
    @SerializedName("provider")                     val provider: String = "amazon"
): JSONModel() {
    data class AmazonPurchase(
        @SerializedName("country")                  val country: String,
        @SerializedName("monthly")                  val monthly: String? = AmazonSubscriptionHandler.monthlyPrice,
        @SerializedName("yearly")                   val yearly: String? = AmazonSubscriptionHandler.yearlyPrice
    )

    /**
     * A null country leaves purchase null; otherwise it builds AmazonPurchase(country) with the
     * default prices.
     */
    constructor(receiptId: String, userId: String?, country: String?) : this(receiptId, userId, country?.let(::AmazonPurchase))
}
