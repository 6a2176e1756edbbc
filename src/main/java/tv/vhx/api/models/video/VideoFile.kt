package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The resource object for a video file.
 *
 * @property id Video file ID.
 * @property videoId The ID of the related video.
 * @property format The video format the file represents.
 * @property method The delivery method of the related video file.
 * @property quality The quality of this video file.
 * @property mimeType Type of the video file.
 * @property createdAt The time and date when this video was created.
 * @property updatedAt The time and date when this video was last updated.
 * @property codec Type of codec used.
 * @property size Size of the related video file.
 * @property links Links to auxiliary resources.
 *
 * @constructor
 * Creates a video file resource object from the JSON input.
 */
data class VideoFile(
    @SerializedName("id")
    var id: Long = 0,

    var videoId: Long = 0,

    @SerializedName("format")
    var format: String? = null,

    @SerializedName("method")
    var method: String? = null,

    @SerializedName("quality")
    var quality: String? = null,

    @SerializedName("mime_type")
    var mimeType: String? = null,

    @SerializedName("created_at")
    var createdAt: Date? = null,

    @SerializedName("updated_at")
    var updatedAt: Date? = null,

    @SerializedName("codec")
    var codec: String? = null,

    @SerializedName("size")
    var size: Size? = null,

    @SerializedName("_links")
    var links: VideoFileLinks? = null
) {

    /**
     * @property url The href of the self link, or an empty string.
     */
    val url: String
        get() = links?.self?.href ?: ""

    /**
     * @property fileUrl Download link of the video file, or an empty string.
     */
    val fileUrl: String
        get() = links?.source?.href ?: ""
}
