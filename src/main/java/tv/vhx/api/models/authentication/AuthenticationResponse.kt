/*
 * Parses a sign-in reply that may carry an OAuth token or a status URL, and reduces it to a single
 * Result case.
 */
package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel

data class AuthenticationResponse(
    @SerializedName("redirect_url")
    val redirectUri: String? = null,
    @SerializedName("status_url")
    val statusUrl: String? = null,
    @SerializedName("oauth")
    val oAuthToken: OAuthToken? = null,
    val user: AuthenticationUser
): JSONModel() {

    sealed class Result {
        class Authenticated(val oAuthToken: OAuthToken): Result()
        class MagicLink(val statusUrl: String): Result()
        class Failed: Result()
    }

    /**
     * A status URL takes precedence over a token, so a reply with both yields MagicLink, and a
     * reply with neither yields Failed; redirectUri is never read here.
     */
    fun getResult(): Result {
        statusUrl?.let { url ->
            return Result.MagicLink(statusUrl = url)
        }

        oAuthToken?.let { token ->
            return Result.Authenticated(oAuthToken = token)
        }

        return Result.Failed()
    }
}
