package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

/**
 * The collection a video's up-next list comes from.
 */
data class UpNextCollection(
    @SerializedName("id")
    var id: Long = 0
)
