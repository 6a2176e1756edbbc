package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

/**
 * A video's "_links"; files lists its files, self is the video itself.
 */
data class VideoLinks(
    @SerializedName("comments")
    var comments: Link? = null,
    @SerializedName("files")
    var files: Link? = null,
    @SerializedName("self")
    var self: Link = Link(),
    @SerializedName("site")
    var site: Link? = null,
    @SerializedName("video_page")
    var videoPage: Link? = null,
    @SerializedName("advertising")
    var advertising: Link? = null
)
