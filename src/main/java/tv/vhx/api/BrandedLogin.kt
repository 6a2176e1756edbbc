package tv.vhx.api

/**
 * The account found for an e-mail on this site.
 */
data class BrandedLogin(
    val id: Long,
    val email: String
)
