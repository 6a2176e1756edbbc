/*
 * Models a video's saved playback position as Gson maps it, keeping timecode and duration in whole
 * seconds and deriving millisecond views on every read.
 */
package tv.vhx.api.models.video.playstate

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

data class PlayState(
        var videoId: Long = 0,
        // timeCode and duration are serialized in seconds,
        // but converted to ms when exposed.
        @SerializedName("timecode")
        var timeCodeInSeconds: Long = 0,
        @SerializedName("duration")
        var durationInSeconds: Long = 0,
        @SerializedName("platform")
        var platform: String? = "",
        @SerializedName("timestamp")
        var timestamp: Long = 0
) {

    /**
     * For example, a timecode of 90 seconds reads as 90000.
     */
    val timeCode: Long
        get() = TimeUnit.SECONDS.toMillis(timeCodeInSeconds)

    val duration: Long
        get() = TimeUnit.SECONDS.toMillis(durationInSeconds)
}
