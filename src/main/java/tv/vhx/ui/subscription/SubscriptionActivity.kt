/*
 * Hosts the subscription steps inside one activity. It keeps a back stack of their JSON forms in
 * [steps], so that Back and a recreated activity can rebuild them. [open] pushes a new step, and
 * [show] makes it current, wires its navigation callback and puts its view in the container. Store
 * callbacks reach the subscription handler through [onResume] and [onActivityResult], and
 * [onDestroy] releases the manager.
 */
package tv.vhx.ui.subscription

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded
import tv.vhx.util.SizeHelper
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The sign-in and subscription gate on phones and tablets. It shows one step at a time (Back returns to the
 * previous one) and finishes with RESULT_OK once a step reaches Success. A user who may neither browse nor
 * is signed in can't close it: Back on its first step leaves the app.
 */
class SubscriptionActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_CODE = 7007
        private const val EXTRA_RESUME_CURRENT_STEP = "SubscriptionActivity.resumeCurrentStep"
        private const val EXTRA_SLIDE = "SubscriptionActivity.slide"
        private const val STATE_STEPS = "SubscriptionActivity.steps"

        /**
         * The animation is stored as a slide flag, which [isSliding] reads back for both the enter
         * and the exit transition.
         */
        fun newIntent(context: Context, options: LaunchOptions): Intent = Intent(context, SubscriptionActivity::class.java)
            .putExtra(EXTRA_RESUME_CURRENT_STEP, options.resumeCurrentStep)
            .putExtra(EXTRA_SLIDE, options.launchAnimation == LaunchAnimation.SLIDE)
    }

    private lateinit var subscriptionHandler: SubscriptionHandler
    private lateinit var subscriptionManager: SubscriptionManager
    private lateinit var stepContainer: FrameLayout

    /** The serialized steps shown so far, the current one last. */
    private var steps = ArrayList<String>()
    /**
     * The step whose view is on screen; its JSON is always the last entry of [steps].
     */
    private var currentStep: SubscriptionStep<AbstractStepView>? = null

    private val isSliding get() = intent.getBooleanExtra(EXTRA_SLIDE, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the views inflated below use it.
        applyTheme()
        super.onCreate(savedInstanceState)
        // The enter animation runs only on a first launch, not when the activity is recreated.
        if (savedInstanceState == null) {
            overridePendingTransition(if (isSliding) R.anim.slide_right else R.anim.fade_in, 0)
        }
        setContentView(R.layout.activity_subscription)
        findViewById<Toolbar>(R.id.subscription_toolbar).apply {
            setNavigationIcon(ThemeManager.getAttributeDrawable(context, R.attr.actionBarBackDrawable))
            setNavigationOnClickListener { onBackPressed() }
        }
        stepContainer = findViewById(R.id.subscription_step_container)
        subscriptionHandler = createSubscriptionHandler()
        subscriptionManager = SubscriptionManager(this, subscriptionHandler)

        val savedSteps = savedInstanceState?.getStringArrayList(STATE_STEPS)
        if (savedSteps.isNullOrEmpty()) {
            // A fresh gate opens at the manager's current step when asked to resume. Otherwise it
            // opens at Renew for a signed-in user and at Start for anyone else.
            open(when {
                intent.getBooleanExtra(EXTRA_RESUME_CURRENT_STEP, false) -> subscriptionManager.getCurrentSubscriptionStep()
                VHXApplication.preferences.isLoggedIn -> SubscriptionStep.Renew(subscriptionManager)
                else -> SubscriptionStep.Start(subscriptionManager)
            })
        } else {
            // A restored stack is shown from its top entry without being pushed again.
            steps = savedSteps
            show(parseStep(steps.last()))
        }
    }

    /**
     * JSON that can't be parsed, or that names no step the parser knows, falls back to Start.
     */
    private fun parseStep(json: String) =
        SubscriptionStep.SerializedStep.fromJson(json)?.parseStep(subscriptionManager) ?: SubscriptionStep.Start(subscriptionManager)

    private fun open(step: SubscriptionStep<AbstractStepView>) {
        // Steps that go on by themselves once their check ends aren't returned to
        if (currentStep is SubscriptionStep.Renew || currentStep is SubscriptionStep.MagicLink) steps.removeAt(steps.lastIndex)
        steps.add(step.serialize())
        show(step)
    }

    private fun show(step: SubscriptionStep<AbstractStepView>) {
        currentStep = step
        step.setOnNavigationCallback { action ->
            // A step left behind whose work ends late doesn't navigate any more
            if (step !== currentStep) return@setOnNavigationCallback
            when (action) {
                is NavigationActionType.Next -> if (action.nextStep is SubscriptionStep.Success) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    open(action.nextStep)
                }
                NavigationActionType.Browse -> {
                    VHXApplication.preferences.isBrowsingEnabled = true
                    finish()
                }
                NavigationActionType.Close -> finish()
            }
        }
        stepContainer.removeAllViews()
        // The step is as wide as the screen's shorter side, capped at the max-width dimension, and
        // centred.
        val width = minOf(SizeHelper.getSmallerScreenDimension(this), resources.getDimensionPixelSize(R.dimen.subscription_step_max_width))
        stepContainer.addView(step.view, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
    }

    override fun onBackPressed() {
        val preferences = VHXApplication.preferences
        when {
            // Back pops one step and rebuilds the one below from its JSON, so that step starts
            // over with a new view.
            steps.size > 1 -> {
                steps.removeAt(steps.lastIndex)
                show(parseStep(steps.last()))
            }
            // On the last step, a user who is signed in or browsing, or on a site that hides the
            // gate, just closes it. Anyone else leaves with finishAffinity, which also finishes
            // the activities below it in the task.
            preferences.isLoggedIn || preferences.isBrowsingEnabled || Branded.hideWelcomeGate -> finish()
            else -> finishAffinity()
        }
    }

    override fun finish() {
        super.finish()
        // Every finish, including Back and step navigation, plays the exit animation that matches
        // the entry one.
        overridePendingTransition(0, if (isSliding) R.anim.slide_left else R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        subscriptionHandler.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        subscriptionHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_STEPS, steps)
    }

    override fun onDestroy() {
        // Views are removed before the manager is destroyed, so detach listeners such as
        // MagicLink's stop their status check while the manager still exists.
        stepContainer.removeAllViews()
        subscriptionManager.destroy()
        super.onDestroy()
    }
}
