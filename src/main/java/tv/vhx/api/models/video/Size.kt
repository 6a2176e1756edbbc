package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

/**
 * The resource object for a video size or a segment file size.
 *
 * @property bytes  The size in bytes.
 * @property formatted  The size in a human-readable format.
 *
 * @constructor
 * Creates a size for a video or a segment file.
 */
data class Size(
        @SerializedName("bytes")
        var bytes: Long,

        @SerializedName("formatted")
        var formatted: String
)
