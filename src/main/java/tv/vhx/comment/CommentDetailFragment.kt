/*
 * Shows one comment thread for a video, with a reply box under it. newInstance puts the video id
 * and the comment into the arguments and keeps the callback on the instance. After the view is
 * created, the video is fetched by id off the main thread. On success the comment is read back
 * from the arguments, the back button is wired and initCommentDetail connects CommentsView and
 * CommentBox. onStop cancels the fetch, and onStart starts it again if the video is still missing.
 * Dismissal and permission requests go to the parent through onActionCallback.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.lazyBind
import tv.vhx.util.ToastHelper

class CommentDetailFragment : BaseFragment() {

    companion object {

        const val TAG: String = "tv.vhx.comment.CommentDetailFragment"

        const val COMMENT_VIDEO_ID_KEY = "CommentDetailFragment.CommentVideoId"
        const val COMMENT_KEY = "CommentDetailFragment.Comment"

        /**
         * The callback is held only on this instance, not in the arguments bundle: a fragment
         * rebuilt from its arguments gets it again from the video page that opened it.
         */
        fun newInstance(video: Video, comment: Comment, onActionCallback: (action: Action) -> Unit): CommentDetailFragment {
            val fragment = CommentDetailFragment()
            val args = Bundle()
            args.putLong(COMMENT_VIDEO_ID_KEY, video.id)
            args.putParcelable(COMMENT_KEY, comment)
            fragment.arguments = args
            fragment.onActionCallback = onActionCallback
            return fragment
        }
    }

    /**
     * Events sent through onActionCallback: DISMISS from onBackPressed, and REQUEST_PERMISSION
     * when the comment box asks for permission.
     */
    enum class Action {
        DISMISS,
        REQUEST_PERMISSION
    }

    /**
     * video and detailedComment stay null until the fetch succeeds, so initCommentDetail must not
     * run before then.
     */
    internal var video: Video? = null
    internal var detailedComment: Comment? = null
    private var disposable: Disposable? = null
    internal var onActionCallback: ((action: Action) -> Unit)? = null
    private val commentsView: CommentsView? by lazyBind(R.id.detail_comments_view)
    private val commentBox: CommentBox? by lazyBind(R.id.reply_comment_box)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_comment_detail, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here as well as on tab bar changes, so the padding is already right for the first
        // layout.
        onTabBarHeightChanged()
        loadVideo()
    }

    /** The reply box stays clear of the tab bar, as the other screens' content does. */
    override fun onTabBarHeightChanged() {
        // Only the bottom padding changes, and it falls back to 0 when there is no home activity.
        view?.apply { setPadding(paddingLeft, paddingTop, paddingRight, homeActivity?.tabBarHeight ?: 0) }
    }

    private fun loadVideo() {
        val args = arguments
        if (args != null) {
            val videoId = args.getLong(COMMENT_VIDEO_ID_KEY, 0L)
            // On error a toast is shown and the screen is popped. On success both fields are set
            // before initCommentDetail runs, because it reads them.
            disposable = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())
                    .video(videoId)
                    .get()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {
                                ToastHelper.showToast(context, getString(R.string.item_details_comments_failed_to_load_error))
                                activity?.onBackPressed()
                            },
                            onSuccess = { video ->
                                this.video = video
                                detailedComment = arguments?.getParcelable(COMMENT_KEY)
                                findViewById<View>(R.id.comment_detail_back_button)?.let { backButton ->
                                    val delayMillis = TimeUnit.SECONDS.toMillis(1L)
                                    backButton.setOnClickListener {
                                        // Ignore repeated taps until the delay has passed
                                        backButton.isEnabled = false
                                        // delayMillis is 1000, so the button takes a new tap one
                                        // second after each press.
                                        backButton.postDelayed({ backButton.isEnabled = true }, delayMillis)
                                        activity?.onBackPressed()
                                    }
                                }
                                initCommentDetail()
                            }
                    )
        }
    }

    /**
     * If video is null the comment box is left unconfigured, but it is still handed to the
     * comments view and given the reply target.
     */
    internal fun initCommentDetail() {

        commentsView?.setVideo(video)
        commentsView?.setReplyingToComment(detailedComment)
        // The screen closes when a lone comment is deleted or when the thread's own root comment
        // is deleted. Deleting some other reply in the thread leaves it open.
        commentsView?.setOnDeleteListener { currentComment, isCommentThread ->
            if (!isCommentThread || detailedComment?.id == currentComment.id) {
                // We are deleting the comment we are overlaying so we close this dialog
                activity?.onBackPressed()
            }
        }

        video?.let {
            commentBox?.configureForVideo(it) { action ->
                when (action) {
                    is CommentBox.Action.RequestPermission -> {
                        onActionCallback?.invoke(Action.REQUEST_PERMISSION)
                    }
                    is CommentBox.Action.CommentPosted -> {
                        // Reloading the list makes the new reply show up under the detailed
                        // comment.
                        commentsView?.refreshComments()
                    }
                    else -> {
                        // Not handled
                    }
                }
            }
        }
        commentsView?.setCommentBox(commentBox)
        // Setting the reply target makes new posts from the box replies to the shown comment.
        commentBox?.replyingComment = detailedComment
    }

    override fun onStart() {
        super.onStart()
        // Right after onViewCreated the fetch is still live, so no second load starts. It only
        // restarts after onStop has disposed a fetch that had not finished.
        if (video == null && disposable?.isDisposed == true) {
            loadVideo()
        }
    }

    override fun onStop() {
        super.onStop()
        // This cancels a video load still in flight. onStart restarts it if the video has not loaded.
        disposable?.dispose()
    }

    /**
     * Every back press that reaches this method reports DISMISS, including those raised by the
     * back button, the delete listener and the load error.
     */
    override fun onBackPressed(): Boolean {
        onActionCallback?.invoke(Action.DISMISS)
        return false
    }

    override fun overrideWindowSoftInputMode(): Int {
        // The window is neither resized nor panned when the keyboard opens.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    /**
     * Refreshes the box's permission state and then opens the keyboard. Both steps do nothing if
     * the box view is not bound.
     */
    fun updateCommentPermissions() {
        commentBox?.updateCommentBoxPermissions()
        commentBox?.showKeyboard()
    }
}
