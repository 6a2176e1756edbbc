/*
 * Fills a comment row's optional text views. The relative time is computed at bind from the device
 * clock and changes only when the row is bound again.
 */
package tv.vhx.comment

import android.view.View
import android.widget.TextView
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.util.time.ReadableRelativeTimeSpan

/**
 * A row of a comments list: who wrote it, when, what, and how many replies it has.
 */
class CommentHolder(view: View) : BaseHolder(view) {

    private val author: TextView? = view.findViewById(R.id.comment_author)
    private val content: TextView? = view.findViewById(R.id.comment_content)
    private val time: TextView? = view.findViewById(R.id.comment_time)
    private val replies: TextView? = view.findViewById(R.id.comment_replies)

    fun bind(comment: Comment, showReplies: Boolean = false) {
        author?.text = comment.name
        content?.text = comment.content
        time?.text = ReadableRelativeTimeSpan.fromMilliseconds(System.currentTimeMillis() - comment.createdAt.time)
        // The plural is chosen and filled by the reply count: 1 takes the singular form, 3 the
        // plural.
        replies?.text = itemView.resources.getQuantityString(R.plurals.item_details_comments_replies_format, comment.numberOfReplies, comment.numberOfReplies)
        // The label is always set, but shows only when asked for and when there is at least one
        // reply.
        replies?.visibility = if (showReplies && comment.numberOfReplies > 0) View.VISIBLE else View.GONE
    }
}
