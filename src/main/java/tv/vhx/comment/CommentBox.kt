/*
 * Shows a bar where the user types a comment or a reply for a video and posts it.
 * configureForVideo stores the video, the collection id and the listener.
 * updateCommentBoxPermissions then shows either the text input or a tap area that asks for
 * permission, and rebuilds the FocusedEditTextDialog each time. Sending posts the text through
 * RestClient and handles the reply on the UI handler: it resets the button and progress views,
 * then reports CommentPosted or Forbidden through onActionListener. show and hide slide the bar
 * down by its own height.
 */
package tv.vhx.comment

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.dialog.FocusedEditTextDialog
import tv.vhx.extension.valueOrEmpty
import tv.vhx.permission.PermissionManager
import tv.vhx.ui.AvatarView
import tv.vhx.util.ClearFocusEditText
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

class CommentBox @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), TextWatcher {

    private val commentInput: ClearFocusEditText
    private val sendButton: TextView
    private val sendProgressBar: View
    private val commentBoxAvatar: AvatarView
    /**
     * Pixel offset used as translationY when hidden, so the bar moves fully below its resting
     * place.
     */
    private val commentBoxHeight = context.resources.getDimension(R.dimen.comment_box_height)
    /**
     * Replaced on every updateCommentBoxPermissions call, so it is already set once init finishes.
     */
    internal var focusedEditTextDialog: FocusedEditTextDialog? = null

    var video: Video? = null
        private set

    var parentCollectionId: Long? = null
        private set

    /**
     * Setting this reruns the permission update, which switches the hint to the reply text and
     * also clears any draft in the input.
     */
    var replyingComment: Comment? = null
        set(value) {
            field = value
            updateCommentBoxPermissions()
        }

    /**
     * Stays null until configureForVideo sets it; until then every Action is dropped by the
     * null-safe invokes.
     */
    internal var onActionListener: ((Action) -> Unit)? = null

    sealed class Action {
        object RequestPermission : Action()
        object Forbidden : Action()
        class CommentPosted(val comment: Comment) : Action()
    }

    init {
        View.inflate(context, R.layout.comment_box_layout, this)
        commentInput = findViewById(R.id.comment_box_input)
        sendButton = findViewById(R.id.send_button)
        // Disables the button for one second before sending, so a double tap cannot post the same
        // text twice.
        sendButton.setOnClickListener {
            sendButton.isEnabled = false
            sendButton.postDelayed({ sendButton.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

            sendButtonPressed()
        }
        sendProgressBar = findViewById(R.id.send_progress_bar)
        commentBoxAvatar = findViewById(R.id.comment_avatar)
        // Views must be found before these calls touch them. The text watcher is added before the
        // permission update, whose setText("") then runs onTextChanged and leaves send disabled
        // for the empty input.
        updateAvatar()
        commentInput.addTextChangedListener(this)
        updateCommentBoxPermissions()
    }

    private fun updateAvatar() {
        commentBoxAvatar.loadAvatarFromUrl(VHXApplication.preferences.thumbnail)
        commentBoxAvatar.setInitialsFromString(VHXApplication.preferences.validUserName)
    }

    /**
     * Always clears the input, but refreshes permissions only when commenting is enabled;
     * otherwise the bar keeps its earlier mode.
     */
    fun configureForVideo(vhxVideo: Video, parentCollectionId: Long? = null, onActionListener: (Action) -> Unit) {
        this.video = vhxVideo
        this.parentCollectionId = parentCollectionId
        commentInput.setText("")
        this.onActionListener = onActionListener
        if (vhxVideo.isCommentingEnabled) {
            updateCommentBoxPermissions()
        }
    }

    fun updateCommentBoxPermissions() {
        sendProgressBar.visibility = View.GONE
        // Shown only when the user lacks permission; tapping it asks the host to request
        // permission.
        val clickArea = findViewById<View>(R.id.click_area)
        updateAvatar()
        if (PermissionManager.hasPermission()) {
            val placeholderString = if (replyingComment != null) {
                R.string.item_details_comments_add_reply_placeholder_text
            } else {
                R.string.item_details_comments_add_comment_placeholder_text
            }
            commentInput.setHint(placeholderString)
            commentInput.setText("")
            commentBoxAvatar.visibility = View.VISIBLE
            sendButton.visibility = View.VISIBLE
            updateAvatar()
            clickArea.visibility = View.GONE
        } else {
            // Logged-in users without permission get the not-subscribed hint; everyone else gets
            // the not-authenticated hint.
            commentInput.setHint(if (VHXApplication.preferences.isLoggedIn) {
                R.string.item_details_comments_not_subscribed_placeholder_text
            } else {
                R.string.item_details_comments_not_authenticated_placeholder_text
            })
            commentBoxAvatar.visibility = View.GONE
            sendButton.visibility = View.GONE
            val debounceTime = TimeUnit.SECONDS.toMillis(1)
            // Reassigned on each call, replacing the previous listener, with its own one-second
            // debounce.
            clickArea.setOnClickListener {
                clickArea.isEnabled = false
                clickArea.postDelayed({ clickArea.isEnabled = true }, debounceTime)

                onActionListener?.invoke(Action.RequestPermission)
            }
            clickArea.visibility = View.VISIBLE
        }
        // Runs in both branches, so the dialog always wraps the current input state.
        setupCommentBoxDialog()
    }

    /**
     * Wires the dialog's side views on each show: the left view gets the user's avatar and
     * initials. The right view becomes a send control that closes the dialog and then posts. A
     * watcher enables that control only while the dialog's text is not blank.
     */
    private fun setupCommentBoxDialog() {
        focusedEditTextDialog = FocusedEditTextDialog.setupFor(commentInput,
                R.layout.comment_box_avatar, R.layout.comment_box_send_button)

        focusedEditTextDialog?.setOnShowListener { dialog ->
            (focusedEditTextDialog?.leftView as? AvatarView)?.run {
                loadAvatarFromUrl(VHXApplication.preferences.thumbnail)
                setInitialsFromString(VHXApplication.preferences.validUserName)
            }
            focusedEditTextDialog?.rightView?.isClickable = true
            focusedEditTextDialog?.rightView?.setBackgroundResource(android.R.color.transparent)
            focusedEditTextDialog?.rightView?.setOnClickListener {
                dialog.dismiss()
                sendButtonPressed()
            }

            focusedEditTextDialog?.editText?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    focusedEditTextDialog?.rightView?.isEnabled = s.toString().isNotBlank()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable) {}
            })
        }
    }

    fun showKeyboard() {
        focusedEditTextDialog?.show()
    }

    fun hideKeyboard() {
        focusedEditTextDialog?.dismiss()
    }

    /**
     * Shown without animation, the bar is at once visible, enabled and back at offset 0.
     */
    fun show(animated: Boolean = true) {
        when {
            animated -> animateCommentBox(true)
            !animated -> {
                visibility = View.VISIBLE
                isEnabled = true
                translationY = 0f
            }
        }
    }

    /**
     * Closes the dialog first. Hidden without animation, the bar stays INVISIBLE and keeps its
     * space, pushed down by its height.
     */
    fun hide(animated: Boolean = true) {
        hideKeyboard()

        when {
            animated -> animateCommentBox(false)
            !animated -> {
                visibility = View.INVISIBLE
                isEnabled = false
                translationY = commentBoxHeight
            }
        }
    }

    /**
     * Showing sets visibility at the start, so the slide-in can be seen. Hiding sets GONE only at
     * the end, so the slide-out finishes first. Both take ANIMATION_DURATION.
     */
    private fun animateCommentBox(show: Boolean) {
        ViewCompat.animate(this)
                .translationY(if (show) 0f else commentBoxHeight)
                .setDuration(ANIMATION_DURATION)
                .withStartAction {
                    if (show) {
                        visibility = View.VISIBLE
                        isEnabled = true
                    }
                }
                .withEndAction {
                    if (!show) {
                        visibility = View.GONE
                        isEnabled = false
                    }
                }
                .start()
    }

    /**
     * Does nothing for blank text. The map always holds "content". It adds "video" only when the
     * video has a self href. It adds "comment" when replying, falling back via valueOrEmpty.
     * Replying "Nice" to a comment sends video, comment and content="Nice".
     */
    internal fun sendButtonPressed() {
        val comment = commentInput.text.toString()
        if (comment.isNotBlank()) {
            val params = HashMap<String, String>()
            video?.links?.self?.href?.let { params["video"] = it }
            replyingComment?.let { params["comment"] = it.links.self.href.valueOrEmpty }
            params["content"] = comment

            // The progress bar stands in for the send button until one of the callbacks restores
            // it.
            sendButton.visibility = View.INVISIBLE
            sendProgressBar.visibility = View.VISIBLE

            hideKeyboard()

            RestClient.getApiServices()
                    .postComment(params)
                    .enqueue(object : LegacyCallback<Comment>() {
                        // Both callbacks post to the UI handler because they change views. Success
                        // logs a VIDEO_COMMENT event, clears the input and restores the button. It
                        // reports CommentPosted only when the body is non-null, and it leaves
                        // replyingComment as it was.
                        override fun success(newComment: Comment?, response: Response) { VHXApplication.uiHandler.post {
                            val collectionId = this@CommentBox.parentCollectionId
                            val videoId = this@CommentBox.video?.id
                            AnalyticsClient.sendEvent(PlatformEventType.VIDEO_COMMENT,
                                    parentCollectionId = collectionId,
                                    videoId = videoId)
                            this@CommentBox.commentInput.setText("")
                            this@CommentBox.sendButton.visibility = View.VISIBLE
                            this@CommentBox.sendButton.setTextColor(VHXApplication.getColor(R.color.white_40))
                            this@CommentBox.sendProgressBar.visibility = View.GONE

                            newComment?.let {
                                this@CommentBox.onActionListener?.invoke(Action.CommentPosted(it))
                            }
                        } }

                        override fun failure(error: RetrofitError) { VHXApplication.uiHandler.post {
                            // No response means the request never got an answer. The toast then
                            // depends on network state: connection issue if a network exists,
                            // otherwise no connection.
                            if (error.response == null) {
                                ToastHelper.showToast(this@CommentBox.context,
                                        if (NetworkHelper.isNetworkAvailable(this@CommentBox.context)) {
                                            R.string.general_errors_connection_issue_message_error
                                        } else {
                                            R.string.general_no_connection_error
                                        })
                            } else {
                                // HTTP 403 goes to the listener as Forbidden instead of a toast;
                                // other codes show the generic failure toast.
                                if (error.response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                                    this@CommentBox.onActionListener?.invoke(Action.Forbidden)
                                } else {
                                    ToastHelper.showToast(this@CommentBox.context,
                                            R.string.item_details_comments_post_comment_failed_message_error)
                                }
                            }
                            // Runs for every failure, so the user can retry.
                            this@CommentBox.sendButton.visibility = View.VISIBLE
                            this@CommentBox.sendProgressBar.visibility = View.GONE
                        } }
                    })
        }
    }

    /**
     * Send stays enabled only while the input holds a non-whitespace character.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        sendButton.isEnabled = charSequence.toString().isNotBlank()
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable) {}

    companion object {
        /**
         * Slide duration in milliseconds.
         */
        private const val ANIMATION_DURATION = 200L
    }
}
