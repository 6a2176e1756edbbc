/*
 * Customer location parts; each may be null when absent from the JSON.
 */
package tv.vhx.api.models

data class CustomerLocation (
        val city: String?,
        val region: String?,
        val country: String?
)
