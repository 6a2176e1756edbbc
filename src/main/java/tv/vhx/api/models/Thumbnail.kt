package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * Image URLs of one picture in its sizes; any of them may be absent.
 */
data class Thumbnail(
    @SerializedName("small")
    var small: String? = null,
    @SerializedName("medium")
    var medium: String? = null,
    @SerializedName("large")
    var large: String? = null,
    @SerializedName("source")
    var source: String? = null,
    @SerializedName("blurred")
    var blurred: String? = null
)
