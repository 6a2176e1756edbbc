package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

data class CollectionLinks(
    @SerializedName("self")
    var self: Link? = null,
    @SerializedName("items")
    var items: Link? = null,
    @SerializedName("collection_page")
    var collectionPage: Link? = null
) {
    constructor(self: String, items: String, collectionPage: String) : this(Link(self), Link(items), Link(collectionPage))
}
