package tv.vhx.api.models.video.subtitle

import com.vimeo.player.core.Subtitle as PlayerSubtitle

/**
 * A subtitle of an offline video. It is queued until its file is downloaded to path.
 */
data class OfflineSubtitle(
    var id: Long = 0,
    var offlineVideoId: Long = 0,
    var label: String? = null,
    var language: String? = null,
    var url: String? = null,
    var path: String? = null
) {

    /**
     * The player's subtitle, read from the downloaded file when there is one.
     */
    fun toSubtitle() = PlayerSubtitle(id.toString(), language, label, path ?: url)
}
