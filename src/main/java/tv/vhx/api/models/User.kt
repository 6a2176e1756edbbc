/*
 * Maps a user JSON object onto fields through Gson serialized names, with the user's purchases
 * nested under the _embedded key.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id")
    val id: Long,

    @SerializedName("name")
    val name: String,

    @SerializedName("email")
    val email: String,

    @SerializedName("has_password")
    val hasPassword: Boolean,

    @SerializedName("thumbnail")
    val thumbnail: Thumbnail,

    @SerializedName("_embedded")
    val userEmbedded: UserEmbedded
) : JSONModel()
