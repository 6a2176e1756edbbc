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
    /**
     * The links of a row the app makes itself (resume, my list): its items are read from itemsURI;
     * thumbnailURI and wallpaperURI stand for the row itself and its page.
     */
    constructor(itemsURI: String, thumbnailURI: String, wallpaperURI: String) : this(Link(thumbnailURI), Link(itemsURI), Link(wallpaperURI))
}
