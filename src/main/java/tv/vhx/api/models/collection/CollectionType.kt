package tv.vhx.api.models.collection

/**
 * The kinds of collection the API sends in "type" (lower case).
 */
enum class CollectionType {
    GENERIC,
    CATEGORY,
    DYNAMIC,
    MOVIE,
    PLAYLIST,
    SERIES;

    /**
     * Stores a type as its name; an unknown name reads back as null.
     */
    class Converter {

        fun toString(value: CollectionType?): String? = value?.name

        fun fromString(value: String?): CollectionType? = values().firstOrNull { it.name == value }
    }
}
