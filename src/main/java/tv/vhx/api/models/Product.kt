package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * A product of the site (the subscription, or a package the customer bought). platform tells where
 * a customer's subscription to it was bought.
 */
data class Product(
    @SerializedName("id")
    var id: Long = 0,
    @SerializedName("platform")
    var platform: String? = null,
    @SerializedName("color")
    var color: Int = 0,
    @SerializedName("_links")
    var links: Links? = null
) {

    data class Links(
        @SerializedName("site")
        var site: Link? = null
    )

    enum class SubscriptionPlatform(val platform: String) {
        API("api"),
        WEB("web"),
        ANDROID("android")
    }
}
