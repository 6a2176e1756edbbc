package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.widget.LinearLayout
import tv.vhx.R

/** The store's subscription plans, one InfoActionBox each, added to [plansContainer]. */
class PlansStepView(context: Context) : AbstractStepView(context) {
    val plansContainer: LinearLayout = findViewById(R.id.step_body)
}
