/*
 * Supplies the pages of a video detail pager: an up-next list and a comments view, each included
 * only when it has content. The tab order fixed in init also decides whether the comment box
 * starts shown and which page, if any, gets the detail loading view. Each page view is built once
 * and cached, so paging away and back re-adds the same instance.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentsView
import tv.vhx.upnext.UpNextView

class VideoPagerAdapter(
    val video: Video,
    val upNextItems: List<Video>,
    private val commentBox: CommentBox?,
    private val detailLoading: View?
) : PagerAdapter() {

    enum class VideoTab(val title: String) {
        COMMENTS(VHXApplication.getString(R.string.item_details_tabs_comments_text)),
        UP_NEXT(VHXApplication.getString(R.string.item_details_tabs_up_next_text))
    }

    val hasTabs: Boolean
    private val videoTabs = arrayListOf<VideoTab>()
    private var commentsView: CommentsView? = null
    private var upNextList: UpNextView? = null

    var onCommentSelectedListener: ((comment: Comment) -> Unit)? = null
    var onUpNextItemActionCallback: ((itemAction: VHXListItemHolder.ItemAction) -> Unit)? = null

    init {
        // hasTabs matches videoTabs being non-empty, since the same two conditions fill the list
        // below.
        hasTabs = upNextItems.isNotEmpty() || video.isCommentingEnabled
        // Up next is added first, so comments is the first tab only when there are no up-next
        // items, and a video with both yields [UP_NEXT, COMMENTS].
        if (upNextItems.isNotEmpty()) {
            videoTabs.add(VideoTab.UP_NEXT)
        }
        if (video.isCommentingEnabled) {
            videoTabs.add(VideoTab.COMMENTS)
        }

        // Make sure to set the correct visibility value for the comment box
        if (videoTabs.firstOrNull() == VideoTab.COMMENTS) {
            commentBox?.show(false)
        } else {
            commentBox?.hide(false)
        }

        if (detailLoading != null) {
            // detailLoading is only faded when there are no tabs
            if (videoTabs.isEmpty()) {
                detailLoading.animate()
                        .alpha(0F)
                        .setDuration(300)
                        .withEndAction { detailLoading.visibility = View.INVISIBLE }
                        .start()
            }
        }
    }

    override fun getCount(): Int {
        return videoTabs.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return videoTabs[position].title
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val videoTab = videoTabs[position]

        val item = when (videoTab) {
            VideoTab.COMMENTS -> {
                // Cached views are reused, and destroyItem removes them from the container but
                // keeps the reference.
                commentsView ?: instantiateCommentsView(context)
            }
            VideoTab.UP_NEXT -> {
                upNextList ?: instantiateUpNextList(context)
            }
        }
        container.addView(item)
        return item
    }

    private fun instantiateCommentsView(context: Context): CommentsView {
        commentsView = CommentsView(context).apply {
            setCommentBox(commentBox)
            setVideo(video)
            setDetailLoading(if (videoTabs.firstOrNull() == VideoTab.COMMENTS) detailLoading else null) // detailLoading is displayed only if comments tab is the first one
            setOnCommentSelectedAction { comment -> onCommentSelectedListener?.invoke(comment) }
            requestFocus()
        }
        return commentsView!!
    }

    private fun instantiateUpNextList(context: Context): UpNextView {
        upNextList = UpNextView(context).apply {
            setUpNextItems(upNextItems)
            // Copies the listener at creation time, so assigning onUpNextItemActionCallback later
            // doesn't reach a list that is already built, unlike the comment listener, which is
            // read on each selection.
            onUpNextItemActionCallback = this@VideoPagerAdapter.onUpNextItemActionCallback

            // When up next exists it is the first tab, so this page, not the comments view, fades
            // out the loading view.
            val loadingView = detailLoading
            if (loadingView != null) {
                loadingView.animate()
                        .alpha(0F)
                        .setDuration(300)
                        .withEndAction { loadingView.visibility = View.INVISIBLE }
                        .start()
            }
        }
        return upNextList!!
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as? View)
    }

    // region Helpers
    fun reloadUpNext() {
        upNextList?.reload()
    }

    fun refreshComments() {
        commentsView?.refreshComments()
    }

    /**
     * Selecting comments shows the box and selecting up next hides it, both through commentsView,
     * so nothing changes before that page is built.
     */
    fun onTabSelected(position: Int) {
        val videoTab = videoTabs[position]
        when (videoTab) {
            VideoTab.COMMENTS -> commentsView?.showCommentBox()
            VideoTab.UP_NEXT -> commentsView?.hideCommentBox()
        }
    }
    // endregion
}
