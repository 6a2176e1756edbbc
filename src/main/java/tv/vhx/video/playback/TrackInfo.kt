package tv.vhx.video.playback

import com.vimeo.player.core.Subtitle

/**
 * What the player service needs to play one video; two equal TrackInfos play the same thing, so the
 * player is kept.
 */
data class TrackInfo(
    val trackID: Long,
    val initialTimecode: Long = 0,
    val trackAccentColor: Int = 0,
    val videoUrl: String? = null,
    val videoQuality: String = "",
    val mimeType: String? = null,
    val subtitles: List<Subtitle> = emptyList(),
    val adURI: String? = null,
    val trackTitle: String? = null,
    val trackDescription: String? = null,
    val trackDuration: Long = 0,
    val trackThumbnailURL: String? = null,
    val isLiveStream: Boolean = false,
    val contentType: String? = null,
    val parentName: String? = null
)
