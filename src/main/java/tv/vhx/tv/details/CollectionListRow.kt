/*
 * A Leanback ListRow that also carries the Collection it shows; the header constructor uses the
 * collection id as the row id, and typedAdapter returns the adapter cast to the type given at
 * construction.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import tv.vhx.api.models.collection.Collection

class CollectionListRow<T : ObjectAdapter> : ListRow {

    val collection: Collection

    constructor(collection: Collection, adapter: T) : super(adapter) {
        this.collection = collection
    }

    constructor(collection: Collection, header: HeaderItem, adapter: T) : super(collection.id, header, adapter) {
        this.collection = collection
    }

    @Suppress("UNCHECKED_CAST")
    val typedAdapter: T
        get() = adapter as T
}
