package tv.vhx.ui.subscription

import tv.vhx.ui.subscription.stepviews.AbstractStepView

/**
 * Where a subscription step asks to go: to its next step, to browsing without signing in, or out of
 * the gate without passing it.
 */
sealed class NavigationActionType {
    class Next(val nextStep: SubscriptionStep<AbstractStepView>) : NavigationActionType()
    object Browse : NavigationActionType()
    object Close : NavigationActionType()
}
