package tv.vhx.comment

import android.view.View
import android.widget.TextView
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment

/**
 * A row of a comments list: who wrote it and what.
 */
class CommentHolder(view: View) : BaseHolder(view) {

    private val author: TextView? = view.findViewById(R.id.comment_author)
    private val content: TextView? = view.findViewById(R.id.comment_content)

    fun bind(comment: Comment) {
        author?.text = comment.name
        content?.text = comment.content
    }
}
