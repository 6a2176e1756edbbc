/*
 * Customer record mapped by Gson, whose embedded product list answers subscription lookups by
 * product id; JSONModel lets it serialize itself.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Customer (
        @SerializedName("_links") private val links: CustomerLinks?,
        @SerializedName("_embedded") private val embedded: CustomerEmbedded,
        val id: Long,
        val name: String,
        val email: String,
        @SerializedName("thumbnail") val thumbnailUri: String,
        val location: CustomerLocation,
        @SerializedName("created_at") val createdAt: Date,
        @SerializedName("updated_at") val updatedAt: Date,
        val plan: String,
        val platform: String
): JSONModel() {

    // Methods
    fun hasSubscriptionFor(productId: Long): Boolean {
        // True when any embedded product has the id; an empty list yields false.
        return embedded.products.any { it.id == productId }
    }

    fun getSubscriptionFor(productId: Long): Product? {
        // Returns the first matching product, or null when none match.
        return embedded.products.find { it.id == productId }
    }
}
