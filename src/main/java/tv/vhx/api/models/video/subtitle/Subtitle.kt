package tv.vhx.api.models.video.subtitle

import com.google.gson.annotations.SerializedName

/**
 * A text track of a video (from "tracks.subtitles"); url is the WebVTT/SRT file.
 */
data class Subtitle(
    @SerializedName("id")
    var id: Long = 0,
    var videoId: Long = 0,
    @SerializedName("label")
    var label: String? = null,
    @SerializedName("language")
    var language: String? = null,
    @SerializedName("url")
    var url: String? = null
)
