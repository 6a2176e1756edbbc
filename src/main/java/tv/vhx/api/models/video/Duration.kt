package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

/**
 * A video's length in seconds, and as the API formats it (e.g. "01:02:05").
 */
data class Duration(
    @SerializedName("seconds")
    var seconds: Long = 0,
    @SerializedName("formatted")
    var formatted: String = ""
)
