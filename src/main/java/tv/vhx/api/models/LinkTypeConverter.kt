package tv.vhx.api.models

/**
 * Stores a link as its href.
 */
class LinkTypeConverter {

    fun toString(value: Link?): String? = value?.href

    fun toLink(value: String?): Link? = value?.let { Link(it) }
}
