/*
 * Bundles a collection with one page of its items.
 */
package tv.vhx.api.models.collection

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

data class CollectionWithItems(val collection: Collection, val items: ItemListPage<Item>) {

    init {
        // Mutates the given collection itself, setting its count to the page's total.
        collection.itemsCount = items.total
    }
}
