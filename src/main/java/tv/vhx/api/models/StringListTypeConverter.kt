/*
 * Converts between a list of strings and one comma-joined string, and passes null through
 * unchanged in both directions.
 */
package tv.vhx.api.models

class StringListTypeConverter {

    fun toStringList(value: String?): List<String>? {
        return value?.split(",")
    }

    fun toString(value: List<String>?): String? {
        return value?.joinToString(",")
    }
}
