/*
 * Shows either a video's comment list or one comment's thread, chosen by `replyingToComment`.
 * `setVideo` and `setReplyingToComment` each reload from page 1. Paging is driven by binding:
 * showing the last row calls `loadNextPage`, and `nextPage` holds the page to fetch, or null.
 * Every request and delete goes into `disposables`, which each refresh and a detach clear, so a
 * late answer for an earlier video or thread is dropped. A successful delete notifies the listener
 * and reloads.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseAdapter
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.util.ToastHelper

/**
 * A video's comments, newest first, or one comment's thread (the comment, then its replies). A tap
 * on a comment of the video's list opens its thread; a long tap on one's own comment deletes it.
 */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val disposables = CompositeDisposable()
    /**
     * Must be created before `init`, which attaches it to the RecyclerView.
     */
    private val adapter = CommentsAdapter(context)
    private var video: Video? = null
    private var replyingToComment: Comment? = null
    private var commentBox: CommentBox? = null
    private var detailLoading: View? = null
    /**
     * Null when there is no further page or one is already being fetched.
     */
    private var nextPage: Int? = null
    private var onCommentSelected: ((Comment) -> Unit)? = null
    private var onDelete: ((comment: Comment, isCommentThread: Boolean) -> Unit)? = null

    init {
        addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommentsView.adapter
        })
    }

    fun setVideo(video: Video?) {
        this.video = video
        refreshComments()
    }

    fun setReplyingToComment(comment: Comment?) {
        replyingToComment = comment
        refreshComments()
    }

    fun setCommentBox(commentBox: CommentBox?) {
        this.commentBox = commentBox
    }

    fun setDetailLoading(detailLoading: View?) {
        this.detailLoading = detailLoading
    }

    fun setOnCommentSelectedAction(action: (Comment) -> Unit) {
        onCommentSelected = action
    }

    fun setOnDeleteListener(listener: (comment: Comment, isCommentThread: Boolean) -> Unit) {
        onDelete = listener
    }

    fun showCommentBox() {
        commentBox?.show()
    }

    fun hideCommentBox() {
        commentBox?.hide()
    }

    /** Loads the list again from its first page. */
    fun refreshComments() {
        // Clearing cancels any earlier page load or pending delete, so an older response cannot
        // overwrite the new list.
        disposables.clear()
        val thread = replyingToComment
        val request: Single<ItemListPage<Comment>> = if (thread != null) {
            // In thread mode, one request gives the comment followed by its replies. Without a
            // link, the method returns and the old list stays.
            RestClient.apiServices().fetchComment(thread.links.self.href ?: return)
                .map { ItemListPage(items = listOf(it) + (it.replies ?: emptyList())) }
        } else {
            // Without a video or a comments link, nothing is loaded and the current list stays.
            RestClient.apiServices().fetchComments(video?.links?.comments?.href ?: return, 1)
        }
        load(request, page = 1)
    }

    private fun loadNextPage() {
        val next = nextPage ?: return
        // Cleared before the request so repeated binds of the last row don't start the same page
        // twice.
        nextPage = null
        // If the link is missing, `nextPage` has already been cleared, so paging stops.
        load(RestClient.apiServices().fetchComments(video?.links?.comments?.href ?: return, next), next)
    }

    private fun load(request: Single<ItemListPage<Comment>>, page: Int) {
        val firstPage = page == 1
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                hideDetailLoading()
                // A page 2 with a next link sets `nextPage` to 3; no next link ends paging.
                nextPage = if (result.links?.next?.href != null) page + 1 else null
                // Page 1 replaces the list; later pages are appended.
                if (firstPage) adapter.setElements(result.items.toMutableList(), false) else adapter.addElements(result.items.toMutableList())
                adapter.setTotalElements(result.total)
                adapter.onElementsUpdated(result.items, result.items.size)
            }, {
                hideDetailLoading()
                // A failed later page is not retried, because `nextPage` was already cleared; it
                // stays null until a refresh.
                adapter.onError(ListReceiverError(isNetworkError = true, message = it.message), 0)
            })
            .addTo(disposables)
    }

    private fun hideDetailLoading() {
        // Fades out over 300 ms and then makes the view invisible while keeping its layout space.
        detailLoading?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction { detailLoading?.visibility = View.INVISIBLE }?.start()
    }

    private fun confirmDelete(comment: Comment) {
        AlertDialog.Builder(context)
            .setMessage(R.string.item_details_comments_delete_title_text)
            .setPositiveButton(R.string.general_remove_button) { _, _ ->
                RestClient.apiServices().deleteComment(comment.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The flag tells the listener whether the delete happened inside a thread.
                        onDelete?.invoke(comment, replyingToComment != null)
                        refreshComments()
                    }, { ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error) })
                    .addTo(disposables)
            }
            .setNegativeButton(R.string.general_cancel_button, null)
            .show()
    }

    override fun onDetachedFromWindow() {
        disposables.clear()
        super.onDetachedFromWindow()
    }

    private inner class CommentsAdapter(context: Context) : BaseAdapter<Comment, CommentHolder>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder =
            CommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_comment, parent, false))

        override fun onBindViewHolder(holder: CommentHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val comment = getElement(position)
            holder.bind(comment, showReplies = replyingToComment == null)
            // Taps open a thread only from the video's list; inside a thread they do nothing.
            holder.itemView.setOnClickListener { if (replyingToComment == null) onCommentSelected?.invoke(comment) }
            holder.itemView.setOnLongClickListener {
                // The long tap is consumed only for one's own comments, so other long taps pass
                // on.
                if (comment.currentUserIsOwner) confirmDelete(comment)
                comment.currentUserIsOwner
            }
            // Binding the last row loads the next page, if there is one.
            if (position == itemCount - 1) loadNextPage()
        }

        /**
         * Every load error shows the same toast, whatever the error says.
         */
        override fun onError(error: ListReceiverError, extra: Int) {
            ToastHelper.showToast(context, R.string.item_details_comments_failed_to_load_error)
        }
    }
}
