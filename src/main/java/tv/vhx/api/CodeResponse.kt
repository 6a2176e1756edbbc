package tv.vhx.api

/**
 * A device activation code; fetchOAuthToken(code) gives a token once it is activated.
 */
data class CodeResponse(
    val code: String
)
