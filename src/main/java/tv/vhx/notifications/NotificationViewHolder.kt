/*
 * Builds and drives one notification row in a RecyclerView: a title plus positive, negative and
 * dismiss buttons. Each click is turned into an Action and passed to onActionCallback, which
 * NotificationSession.start sets to its handleAction, replacing any callback set through the
 * Builder. The Builder inflates a tablet or phone layout and fills in texts before build hands the
 * holder out.
 */
package tv.vhx.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.util.Device

class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

  enum class Action {
    POSITIVE, NEGATIVE, DISMISS
  }

  // Notification views
  private val titleTextView: TextView = itemView.findViewById(R.id.notification_title_textview)
  private val positiveButton: TextView = itemView.findViewById(R.id.notification_positive_button)
  private val negativeButton: TextView = itemView.findViewById(R.id.notification_negative_button)
  private val dismissButton: View = itemView.findViewById(R.id.notification_dismiss_button)
  private val buttonsSeparator: View = itemView.findViewById(R.id.notification_buttons_separator)

  /**
   * While null, clicks still disable their button but no action is delivered.
   */
  var onActionCallback: ((Action) -> Unit)? = null
  internal fun dispatchAction(action: Action) = onActionCallback?.invoke(action)

  var tag: Any? = null

  var title: String?
    get() = titleTextView.text?.toString()
    set(value) {
      titleTextView.text = value
    }

  var positiveButtonTitle: String?
    get() = positiveButton.text?.toString()
    set(value) {
      positiveButton.text = value
    }

  var negativeButtonTitle: String?
    get() = negativeButton.text?.toString()
    set(value) {
      negativeButton.text = value
      // A null or blank title hides both the negative button and its separator, leaving a
      // single-action notification; any other text shows both again.
      if (value.isNullOrBlank()) {
        negativeButton.visibility = View.GONE
        buttonsSeparator.visibility = View.GONE
      } else {
        negativeButton.visibility = View.VISIBLE
        buttonsSeparator.visibility = View.VISIBLE
      }
    }

  init {
    positiveButton.setOnClickListener {
      // The button is disabled and then re-enabled 1000 ms later, so repeated taps within a second
      // dispatch only one action.
      positiveButton.isEnabled = false
      positiveButton.postDelayed({
        positiveButton.isEnabled = true
      }, TimeUnit.SECONDS.toMillis(1))
      dispatchAction(Action.POSITIVE)
    }
    negativeButton.setOnClickListener {
      negativeButton.isEnabled = false
      negativeButton.postDelayed({
        negativeButton.isEnabled = true
      }, TimeUnit.SECONDS.toMillis(1))
      dispatchAction(Action.NEGATIVE)
    }
    dismissButton.setOnClickListener {
      dismissButton.isEnabled = false
      dismissButton.postDelayed({
        dismissButton.isEnabled = true
      }, TimeUnit.SECONDS.toMillis(1))
      dispatchAction(Action.DISMISS)
    }

    // Make both buttons same width (based on longest button).
    val longestWidth = Math.max(positiveButton.length(), negativeButton.length())
    positiveButton.setMinEms(longestWidth)
    negativeButton.setMinEms(longestWidth)
  }

  class Builder(container: ViewGroup) {

    /**
     * The holder is created when the Builder is, and every setter changes it in place, so build
     * returns that same instance each time.
     */
    val viewHolder: NotificationViewHolder = NotificationViewHolder(createView(container))
    val context: Context = container.context

    fun setTitle(@StringRes stringResourceId: Int): Builder {
      val text = context.getString(stringResourceId)
      return setTitle(text)
    }

    fun setTitle(title: String): Builder {
      viewHolder.title = title
      return this
    }

    fun setPositiveButton(@StringRes stringResourceId: Int): Builder {
      val text = context.getString(stringResourceId)
      return setPositiveButton(text)
    }

    fun setPositiveButton(title: String): Builder {
      viewHolder.positiveButtonTitle = title
      return this
    }

    fun setNegativeButton(@StringRes stringResourceId: Int): Builder {
      val text = context.getString(stringResourceId)
      return setNegativeButton(text)
    }

    fun setNegativeButton(title: String): Builder {
      viewHolder.negativeButtonTitle = title
      return this
    }

    fun onActionCallback(block: (Action) -> Unit): Builder {
      viewHolder.onActionCallback = block
      return this;
    }

    fun build(): NotificationViewHolder {
      return viewHolder
    }

    private fun createView(container: ViewGroup): View {
      val inflater = LayoutInflater.from(container.context)
      // Only TABLET gets the tablet layout; every other device type gets the phone layout.
      val layout = when (Device.type) {
        Device.Type.TABLET -> R.layout.notification_view_holder_tablet
        else -> R.layout.notification_view_holder_phone
      }
      // attachToRoot is false because the RecyclerView attaches the view itself; the container
      // only supplies the layout parameters.
      return inflater.inflate(layout, container, false)
    }
  }
}
