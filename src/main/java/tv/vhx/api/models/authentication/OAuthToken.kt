/*
 * Parses an OAuth token reply, and exposes the user carried in its meta block and whether the
 * token lacks a refresh token.
 */
package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.User

data class OAuthToken(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    val tokenType: String?,
    @SerializedName("expires_in")
    val expiresIn: Int?,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("scope")
    val scope: String?,
    @SerializedName("meta")
    private val meta: Meta? = null
): JSONModel() {

    /**
     * A token counts as public exactly when it has no refresh token.
     */
    fun isPublic(): Boolean {
        return refreshToken == null
    }

    /**
     * Returns null when the reply had no meta block.
     */
    fun getUser(): User? {
        return meta?.user
    }

    data class Meta(
        val user: User
    )
}
