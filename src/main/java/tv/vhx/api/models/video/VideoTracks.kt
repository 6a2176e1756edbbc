/*
 * Holds the subtitle tracks parsed from a video's "subtitles" JSON field.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.subtitle.Subtitle

data class VideoTracks(
    @SerializedName("subtitles")
    var subtitles: List<Subtitle> = emptyList()
)
