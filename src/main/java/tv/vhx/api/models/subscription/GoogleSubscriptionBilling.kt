/*
 * Gson-mapped billing body for a Google Play subscription: package name, subscription id and
 * purchase token.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import tv.vhx.inapp.PurchaseData

data class GoogleSubscriptionBilling(
    @SerializedName("package_name")     val packageName: String,
    @SerializedName("subscription_id")  val subscriptionId: String,
    @SerializedName("token")            val purchaseToken: String
): JSONModel() {
    /**
     * Copies the three fields from a PurchaseData, with productId sent as subscription_id.
     */
    constructor(pd: PurchaseData): this(pd.packageName, pd.productId, pd.purchaseToken)
}
