package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/**
 * Private to this file, so only code in SubscriptionModels.kt can read it.
 */
private const val PASSWORD_MINIMUM_LENGTH = 6

/**
 * E-mail and password login, sent with the app's client credentials.
 */
data class SubscriptionAuthentication(
    @SerializedName("email")            val email: String,
    @SerializedName("password")         val password: String,
    @SerializedName("client_id")        val clientId: String,
    @SerializedName("client_secret")    val clientSecret: String
) : JSONModel()

/**
 * The customer a subscription is bought for; kept encrypted while a purchase is pending.
 */
data class SubscriptionUser(
    @SerializedName("email")            val email: String,
    @SerializedName("password")         val password: String
) : JSONModel()

/**
 * Body of the create-customer and find-by-billing requests. SubscriptionClient sets the product.
 */
class SubscriptionPurchase private constructor(
    @SerializedName("email")            val email: String?,
    @SerializedName("password")         val password: String?,
    @SerializedName("billing")          val billing: JSONModel?
) : JSONModel() {

    @SerializedName("product")
    var productURI: String? = null

    companion object {
        fun forPurchasing(user: SubscriptionUser, billing: JSONModel) = SubscriptionPurchase(user.email, user.password, billing)

        fun forFreeAccount(user: SubscriptionUser) = SubscriptionPurchase(user.email, user.password, null)

        fun forRestoring(billing: JSONModel) = SubscriptionPurchase(null, null, billing)
    }
}
