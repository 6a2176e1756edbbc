/*
 * Groups the optional links of a video file, where VideoFile reads the self and source hrefs and
 * handleRedirection may rewrite the source href in place.
 */
package tv.vhx.api.models.video

import tv.vhx.api.models.Link

/**
 * Each link defaults to null, and VideoFile turns a null self or source into an empty URL string.
 */
data class VideoFileLinks(
        var self: Link? = null,
        var video: Link? = null,
        var source: Link? = null,
        var signature: Link? = null
)
