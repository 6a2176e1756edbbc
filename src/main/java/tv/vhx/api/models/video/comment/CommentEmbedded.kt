/*
 * The nested author and optional replies that Comment's customer and replies properties pass
 * through.
 */
package tv.vhx.api.models.video.comment

import tv.vhx.api.models.SimpleCustomer

data class CommentEmbedded (
        var customer: SimpleCustomer,
        var comments: List<Comment>?
)
