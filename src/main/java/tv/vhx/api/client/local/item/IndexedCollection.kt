package tv.vhx.api.client.local.item

import tv.vhx.api.models.collection.Collection

/**
 * A child collection and its position in the parent.
 */
data class IndexedCollection(val collection: Collection?, val index: Int)
