/*
 * A single hypermedia link whose href may be absent, defaulting to null.
 */
package tv.vhx.api.models

data class Link (
        var href: String? = null
)
