/*
 * Runs an in-app review prompt as a three-step flow inside one notification view holder. The
 * session begins at Enjoying, and the answer leads either to Review, which can open the store
 * page, or to Suggestion, which calls openZendeskActivityOrEmail. Each step change stores the new
 * step and calls start() again. bindViewHolder uses the holder's tag to remember which step is
 * shown, and it fades the view out before swapping text when the step differs. Every path out of
 * the flow goes through finishSession, which saves the review version before the base class
 * finishes.
 */
package tv.vhx.notifications.review

import android.view.View
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.util.Branded

internal class AppReviewSession(notificationViewHolder: NotificationViewHolder, onSessionFinished: () -> Unit) : NotificationSession(notificationViewHolder, onSessionFinished) {
    /**
     * Starts as Enjoying and is changed only through changeStep.
     */
    private var currentStep: ReviewStep = ReviewStep.Enjoying

    init {
        // Assigns the step the field already holds, so this call serves only to run start() for
        // the first display.
        changeStep(ReviewStep.Enjoying)
    }

    override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {

        fun applyBind() {
            notificationViewHolder.title = currentStep.title
            notificationViewHolder.positiveButtonTitle = currentStep.positiveTitle
            notificationViewHolder.negativeButtonTitle = currentStep.negativeTitle
            // Records the step now shown, and the next bind compares against it to decide whether
            // to fade.
            notificationViewHolder.tag = currentStep

            with(notificationViewHolder.itemView) {
                // Fades to full opacity and makes the view visible as the animation begins, which
                // also undoes the fade-out from the other branch.
                animate()
                        .alpha(1f)
                        .setDuration(300L)
                        .withStartAction { visibility = View.VISIBLE }
                        .withEndAction {  }
                        .start()
            }
        }

        // fade out before rebinding when the step changed
        notificationViewHolder.tag.let { oldTag ->
            if (oldTag == null || oldTag == currentStep) {
                // A null tag means nothing has been bound yet and an equal tag means the same
                // step, so the text is applied at once without a fade-out.
                applyBind()
            } else {
                // The step changed, so the view fades to 0 over 300 ms and then rebinds. For
                // example, Enjoying to Review gives a 300 ms fade-out followed by a 300 ms fade-in
                // with the new text.
                with(notificationViewHolder.itemView) {
                    animate()
                            .alpha(0f)
                            .setDuration(300L)
                            .withEndAction { applyBind() }
                            .start()
                }
            }
        }
    }

    override fun handleAction(action: NotificationViewHolder.Action) {
        // The result depends on both the shown step and the button. Only Enjoying can lead to
        // another step, and every other path finishes the session.
        when (currentStep) {
            ReviewStep.Enjoying -> {
                when (action) {
                    NotificationViewHolder.Action.POSITIVE -> changeStep(ReviewStep.Review)
                    NotificationViewHolder.Action.NEGATIVE -> changeStep(ReviewStep.Suggestion)
                    else -> finishSession()
                }
            }
            ReviewStep.Review -> {
                when (action) {
                    NotificationViewHolder.Action.POSITIVE -> {
                        VHXApplication.openAppPageOnGooglePlay()
                        finishSession()
                    }
                    else -> finishSession()
                }
            }
            ReviewStep.Suggestion -> {
                when (action) {
                    NotificationViewHolder.Action.POSITIVE -> {
                        // Uses the item view's context as the context handed to the support call.
                        notificationViewHolder.itemView.context.let {
                            VHXApplication.openZendeskActivityOrEmail(it)
                        }

                        finishSession()
                    }
                    else -> finishSession()
                }
            }
        }
    }

    override fun finishSession() {
        // on any finish, save the app review version
        VHXApplication.preferences.saveAppReviewVersion()
        super.finishSession()
    }

    /**
     * Sets currentStep before start() so that the bind which follows reads the new step.
     */
    private fun changeStep(step: ReviewStep) {
        currentStep = step
        start()
    }

    /**
     * Each step object reads its strings when it is first accessed and keeps them after that.
     */
    private sealed class ReviewStep(val title: String, val positiveTitle: String, val negativeTitle: String) {

        object Enjoying : ReviewStep(
                title = String.format(VHXApplication.getString(R.string.browse_notification_review_message_text), Branded.name),
                positiveTitle = VHXApplication.getString(R.string.general_yes_button),
                negativeTitle = VHXApplication.getString(R.string.general_no_button)
        )

        object Review : ReviewStep(
                title = VHXApplication.getString(R.string.browse_notification_review_liked_message_text),
                positiveTitle = VHXApplication.getString(R.string.browse_notification_review_positive_button),
                negativeTitle = VHXApplication.getString(R.string.browse_notification_review_negative_button)
        )

        object Suggestion : ReviewStep(
                title = VHXApplication.getString(R.string.browse_notification_review_disliked_title_text) + "\n" + VHXApplication.getString(R.string.browse_notification_review_disliked_message_text),
                positiveTitle = VHXApplication.getString(R.string.browse_notification_review_positive_button),
                negativeTitle = VHXApplication.getString(R.string.browse_notification_review_negative_button)
        )

    }
}
