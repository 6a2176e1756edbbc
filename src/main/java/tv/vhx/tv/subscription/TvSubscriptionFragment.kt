package tv.vhx.tv.subscription

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.ui.subscription.NavigationActionType
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded

/**
 * The sign-in and subscription gate on TV, over the home screen: the gate's steps one at a time, from the
 * one the launch mode names (Back returns to the previous one). It closes once a step reaches Success,
 * the user chooses to browse, or a step closes it. A user who may neither browse nor is signed in can't
 * close it: Back on its first step leaves the app.
 */
class TvSubscriptionFragment : TvBaseFragment() {

    enum class LaunchMode { START, SIGN_IN, SIGN_UP, FINISH_SUBSCRIPTION, RESTORE, RENEW }

    companion object {
        private const val ARG_MODE = "TvSubscriptionFragment.mode"

        fun newInstance(mode: LaunchMode) = TvSubscriptionFragment().apply { arguments = bundleOf(ARG_MODE to mode.name) }
    }

    private lateinit var subscriptionHandler: SubscriptionHandler
    private lateinit var subscriptionManager: SubscriptionManager
    private lateinit var stepContainer: FrameLayout
    private val steps = ArrayList<SubscriptionStep<AbstractStepView>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        stepContainer = FrameLayout(inflater.context).apply { setBackgroundResource(android.R.color.black) }
        subscriptionHandler = requireActivity().createSubscriptionHandler()
        subscriptionManager = SubscriptionManager(requireActivity(), subscriptionHandler)
        steps.clear()
        open(firstStep(LaunchMode.valueOf(requireArguments().getString(ARG_MODE, LaunchMode.START.name))))
        return stepContainer
    }

    private fun firstStep(mode: LaunchMode): SubscriptionStep<AbstractStepView> = when (mode) {
        LaunchMode.START -> SubscriptionStep.Start(subscriptionManager)
        LaunchMode.SIGN_IN -> SubscriptionStep.SignIn(subscriptionManager)
        LaunchMode.SIGN_UP -> if (Branded.isAvod) SubscriptionStep.CreateAccount(subscriptionManager) else SubscriptionStep.Plans(subscriptionManager, false)
        LaunchMode.FINISH_SUBSCRIPTION -> SubscriptionStep.CreateAccount(subscriptionManager)
        LaunchMode.RESTORE -> SubscriptionStep.Restore(subscriptionManager)
        LaunchMode.RENEW -> SubscriptionStep.Renew(subscriptionManager)
    }

    private fun open(step: SubscriptionStep<AbstractStepView>) {
        // Steps that go on by themselves once their check ends aren't returned to
        if (steps.lastOrNull().let { it is SubscriptionStep.Renew || it is SubscriptionStep.MagicLink }) steps.removeAt(steps.lastIndex)
        steps.add(step)
        show(step)
    }

    private fun show(step: SubscriptionStep<AbstractStepView>) {
        step.setOnNavigationCallback { action ->
            // A step left behind whose work ends late doesn't navigate any more
            if (step !== steps.lastOrNull()) return@setOnNavigationCallback
            when (action) {
                is NavigationActionType.Next -> if (action.nextStep is SubscriptionStep.Success) close() else open(action.nextStep)
                NavigationActionType.Browse -> {
                    VHXApplication.preferences.isBrowsingEnabled = true
                    close()
                }
                NavigationActionType.Close -> close()
            }
        }
        stepContainer.removeAllViews()
        (step.view.parent as? ViewGroup)?.removeView(step.view)
        val width = resources.getDimensionPixelSize(R.dimen.subscription_step_max_width)
        stepContainer.addView(step.view, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
    }

    /** Leaves the gate for the screen under it, which rebinds to the new sign-in state. */
    private fun close() {
        if (!isAdded) return
        parentFragmentManager.popBackStack()
        (activity as? BaseTvActivity)?.updatePermission()
    }

    override fun onBackPressed(): Boolean {
        val preferences = VHXApplication.preferences
        when {
            steps.size > 1 -> {
                steps.removeAt(steps.lastIndex)
                show(steps.last())
            }
            preferences.isLoggedIn || preferences.isBrowsingEnabled || Branded.hideWelcomeGate -> close()
            else -> activity?.finishAffinity()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        subscriptionHandler.onResume()
    }

    override fun onDestroyView() {
        stepContainer.removeAllViews()
        subscriptionManager.destroy()
        super.onDestroyView()
    }
}
