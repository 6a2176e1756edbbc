/*
 * Posted by BranchInitListener to run its activity's subscription gate check.
 */
package tv.vhx.home

internal class SplashGateRunnable(private val listener: BranchInitListener) : Runnable {
    override fun run() {
        listener.activity.launchSubscriptionGateIfNeeded()
    }
}
