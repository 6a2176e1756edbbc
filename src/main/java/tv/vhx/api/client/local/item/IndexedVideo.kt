package tv.vhx.api.client.local.item

import tv.vhx.api.models.video.Video

/**
 * A child video and its position in the parent.
 */
data class IndexedVideo(val video: Video?, val index: Int)
