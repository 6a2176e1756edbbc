package tv.vhx.api.models.live

import com.vimeo.player.vhx.model.VHXVideoInfo
import java.util.Date
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed

val Video.liveInfo: LiveInfo?
    get() {
        // Yields null unless this is a live stream with both scheduledAt and liveStatus set.
        if (!isLiveStream) return null
        val scheduledAt = scheduledAt ?: return null
        val liveStatus = liveStatus ?: return null
        val status = VHXVideoInfo.LiveStatus.fromString(liveStatus)
        return LiveInfo(scheduledAt, status, formattedDurationSuffixed)
    }

/**
 * What a live video's badge and subtitle show: when it is scheduled, its status, and a description.
 */
class LiveInfo(val scheduledAt: Date, val status: VHXVideoInfo.LiveStatus, val description: String)
