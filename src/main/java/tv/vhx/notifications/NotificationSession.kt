package tv.vhx.notifications

/**
 * Base class that controls the [NotificationViewHolder] from user actions.
 *
 * Inherits must override [bindViewHolder] to update the view to fit the content/feature the session
 * tries to update.
 *
 * @param notificationViewHolder the view holder all the tracking of views is delegate to.
 * @param onSessionFinished invoked when the session finishes.
 */
abstract class NotificationSession(val notificationViewHolder: NotificationViewHolder,
                            private val onSessionFinished: () -> Unit) {

  /**
   * Binds first and then installs handleAction, replacing any callback set through the Builder, so
   * after start() every button action goes to this session.
   */
  fun start() {
    bindViewHolder(notificationViewHolder)
    notificationViewHolder.onActionCallback = ::handleAction
  }

  /**
   * Overrides must call super, or onSessionFinished is never invoked.
   */
  open fun finishSession() {
    onSessionFinished()
  }

  // method that each inherits have to override
  /**
   * Binds the view holder to some pre-defined content by the inheriting class.
   *
   * @param notificationViewHolder the view holder to tweak.
   */
  abstract fun bindViewHolder(notificationViewHolder: NotificationViewHolder)

  /**
   * Handles an action received from the view holder.
   *
   * @param action the action the user performed.
   */
  abstract fun handleAction(action: NotificationViewHolder.Action)

}
