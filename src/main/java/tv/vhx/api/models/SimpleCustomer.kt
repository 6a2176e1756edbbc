package tv.vhx.api.models

/**
 * The author of a comment, as embedded in it.
 */
data class SimpleCustomer(
    val id: Long,
    val name: String,
    val thumbnail: Thumbnail?
)
