/*
 * Classifies an item as a collection or a video by an integer code.
 */
package tv.vhx.api.models.item

import tv.vhx.api.models.collection.Collection

class ChildTypes {
    companion object {
        const val VIDEO = 0
        const val COLLECTION = 1

        @ChildType
        fun fromItem(item: Item): Int {
            // Any item that is not a Collection, whatever its subtype, counts as VIDEO.
            return if (item is Collection) {
                COLLECTION
            } else {
                VIDEO
            }
        }
    }
}
