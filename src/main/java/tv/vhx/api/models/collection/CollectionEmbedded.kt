package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.Video

/**
 * A collection's "_embedded" data: its trailer. Only the trailer's id is stored with the
 * collection; the trailer itself is stored as a video.
 */
data class CollectionEmbedded(
    var collectionId: Long = 0,
    @SerializedName("trailer")
    var trailer: Video? = null,
    var trailerId: Long? = null
) {
    fun isEmpty(): Boolean = trailerId == null
}
