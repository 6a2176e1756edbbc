package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.playstate.PlayState

/**
 * A video's "_embedded" data: its files and the customer's play state.
 */
data class VideoEmbedded(
    @SerializedName("files")
    var files: List<VideoFile> = emptyList(),
    @SerializedName("play_state")
    var playState: PlayState? = null
)
