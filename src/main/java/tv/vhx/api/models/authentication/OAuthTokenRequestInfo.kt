/*
 * Builds the JSON body sent for a token; the private constructor leaves the two factories as the
 * only way to create one, so grantType always holds one of two literals.
 */
package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel

/**
 * Body of a token request: a refresh grant, or a client-credentials grant for a public token.
 */
class OAuthTokenRequestInfo private constructor(
    @SerializedName("grant_type")       private val grantType: String,
    @SerializedName("refresh_token")    private val refreshToken: String? = null,
    @SerializedName("client_id")        private val clientId: String? = null,
    @SerializedName("client_secret")    private val clientSecret: String? = null
) : JSONModel() {

    enum class Type { REFRESH, CLIENT_CREDENTIALS }

    /**
     * Any grant other than the refresh literal counts as client credentials, which is exact
     * because only the factories set grantType.
     */
    fun getType(): Type = if (grantType == GRANT_REFRESH) Type.REFRESH else Type.CLIENT_CREDENTIALS

    companion object {
        private const val GRANT_REFRESH = "refresh_token"

        fun fromClientCredentials(clientId: String?, clientSecret: String?) =
            OAuthTokenRequestInfo("client_credentials", clientId = clientId, clientSecret = clientSecret)

        /**
         * The token is passed positionally as refreshToken; client id and secret stay null.
         */
        fun fromRefreshToken(refreshToken: String) = OAuthTokenRequestInfo(GRANT_REFRESH, refreshToken)
    }
}
