/*
 * Maps the "_embedded" object of a customer response, whose "oauth" entry holds the token that
 * CustomerWithOAuth exposes.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.authentication.OAuthToken

data class SubscriptionNewCustomerEmbedded(
    @SerializedName("oauth")                        val oAuthToken: OAuthToken
)
