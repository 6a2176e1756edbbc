/*
 * Holds the purchases that arrive under the JSON key packages inside a user's embedded block.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.purchase.Purchase

data class UserEmbedded(
    @SerializedName("packages")
    val purchases: List<Purchase>
)
