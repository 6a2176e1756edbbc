package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.widget.Button
import android.widget.TextView
import tv.vhx.R

/** A message with an optional action button (hidden until a step shows it). */
class MessageStepView(context: Context) : AbstractStepView(context, R.layout.step_message) {
    val messageTextView: TextView = findViewById(R.id.step_message_text)
    val actionButton: Button = findViewById(R.id.step_action_button)
}
