/*
 * A comment's links: its own resource and its parent video.
 */
package tv.vhx.api.models.video.comment

import tv.vhx.api.models.Link

data class CommentLinks (
        val self: Link,
        val video: Link
)
