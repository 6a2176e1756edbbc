package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.widget.Button
import tv.vhx.R

/** The welcome screen's choices: subscribe or sign up, sign in, restore purchases, browse. */
class StartStepView(context: Context) : AbstractStepView(context, R.layout.step_start) {
    val subscribeButton: Button = findViewById(R.id.subscribe_button)
    val signInButton: Button = findViewById(R.id.sign_in_button)
    val restoreButton: Button = findViewById(R.id.restore_button)
    val browseButton: Button = findViewById(R.id.browse_button)
}
