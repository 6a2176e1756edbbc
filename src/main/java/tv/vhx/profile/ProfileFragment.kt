/*
 * Shows the profile tab, switching between settings for logged-in users and a subscription sign-in
 * step for everyone else. onViewCreated finds the child SettingsFragment, wires its sign-out
 * action to the home activity, sizes the step container and fills in the version text.
 * shouldLaunchSignInView then runs again on every resume and foreground return, so the screen
 * follows login changes. When logged out it hides settings, builds a Start subscription step and
 * fades the subscribe container in; when logged in it shows settings and fades that container out.
 */
package tv.vhx.profile

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.lazyBind
import tv.vhx.extension.scaleTopCenter
import tv.vhx.settings.SettingsFragment
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.ui.subscription.NavigationActionType
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.util.SizeHelper
import tv.vhx.util.ui.theme.ThemeManager

class ProfileFragment : BaseFragment() {

    /**
     * Evaluated on each read, so the reported analytics screen follows the login state at that
     * moment.
     */
    override val screen: Screen get() = if (VHXApplication.preferences.isLoggedIn) Screen.SETTINGS else Screen.ROADBLOCK

    private val subscriptionStepViewMaxWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.subscription_step_max_width) }

    private var settingsFragment: SettingsFragment? = null

    private val subscribeContainer: RelativeLayout? by lazyBind(R.id.profile_subscribe_container)
    private val profileStepViewContainer: FrameLayout? by lazyBind(R.id.profile_subscribe_step_container)
    private val subscribeContainerBackgroundImageView: ImageView? by lazyBind(R.id.profile_subscribe_background)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_profile, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null when no SettingsFragment sits under this id, and every later use is null-safe.
        settingsFragment = childFragmentManager.findFragmentById(R.id.settings_fragment) as? SettingsFragment

        // Only SIGN_OUT is handled here; every other action is ignored.
        settingsFragment?.settingsPreferencesActionCallback = { settingsPreferenceAction ->
            when (settingsPreferenceAction) {
                SettingsFragment.SettingsPreferenceAction.SIGN_OUT -> {
                    homeActivity?.signOutPressed()
                }
                else -> {
                    // do nothing
                }
            }
        }

        val screenSize = SizeHelper.getSmallerScreenDimension(context)
        profileStepViewContainer?.layoutParams?.run {
            // The smaller screen side is capped at the max width: a 1080 px side with a 900 px cap
            // gives 900, while a 720 px side stays 720.
            width = if (screenSize > subscriptionStepViewMaxWidth) subscriptionStepViewMaxWidth else screenSize
        }

        subscribeContainerBackgroundImageView?.let { it.scaleTopCenter() }

        (findViewById(R.id.profile_version) as TextView?)?.run {
            text = VHXApplication.version
        }

        // Runs once here so the first layout matches the login state; onResume and
        // onEnteredForeground repeat it.
        shouldLaunchSignInView()
    }

    override fun onResume() {
        super.onResume()

        settingsFragment?.onResume()
        shouldLaunchSignInView()
    }

    override fun onEnteredForeground() {
        super .onEnteredForeground()

        settingsFragment?.updateBottomPadding()
        shouldLaunchSignInView()
        settingsFragment?.onResume()
    }

    private fun shouldLaunchSignInView() {
        // Without a home activity nothing changes: neither the settings visibility nor the
        // subscribe container.
        val homeActivity = homeActivity ?: return
        if (!VHXApplication.preferences.isLoggedIn) {
            // show the sign-in view
            settingsFragment?.let {
                // commitAllowingStateLoss lets the hide go through even after state has been
                // saved, but the change may not survive a restore.
                childFragmentManager
                    .beginTransaction()
                    .hide(it)
                    .commitAllowingStateLoss()
            }

            // With no subscription handler no step is built, but the container below still fades
            // in.
            homeActivity.subscriptionHandler?.let { subscriptionHandler ->
                val subscriptionManager = SubscriptionManager(homeActivity, subscriptionHandler)

                // A new manager and Start step are built on every call, and the container's old
                // views are removed first, so repeated resumes do not stack step views.
                SubscriptionStep.Start(subscriptionManager).apply Start@{
                    setBrowseOptionAvailable(false)

                    // Only Next actions are handled. Reaching Success hands off to
                    // onSubscribeSuccess; any other step is recorded as the manager's current step
                    // before the subscription gate is launched.
                    setOnNavigationCallback { navigationAction ->
                        if (navigationAction is NavigationActionType.Next) {
                            if (navigationAction.nextStep is SubscriptionStep.Success) {
                                homeActivity.onSubscribeSuccess()
                            } else {
                                subscriptionManager.setCurrentSubscriptionStep(navigationAction.nextStep)
                                homeActivity.launchSubscriptionGate(LaunchOptions(true))
                            }
                        }
                    }
                }.apply SubscriptionStep@{
                    // replace the step container content with the start step view
                    profileStepViewContainer?.run {
                        removeAllViews()
                        addView(view)
                    }
                }
            }

            // show the subscribe container
            subscribeContainer?.run {
                // Visibility becomes VISIBLE as the fade starts, so a container left INVISIBLE by
                // an earlier fade-out shows again.
                animate()
                        .alpha(1f)
                        .setDuration(300)
                        .withStartAction {
                            visibility = View.VISIBLE
                        }
                        .withEndAction {
                            // do nothing
                        }
                        .start()
            }
        } else {
            // show the profile view
            settingsFragment?.let {
                childFragmentManager
                        .beginTransaction()
                        .show(it)
                        .commitAllowingStateLoss()
            }

            // hide the sign-in view
            subscribeContainer?.run {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            // INVISIBLE keeps the container's layout space while hiding it once
                            // the fade ends.
                            visibility = View.INVISIBLE
                        }
                        .start()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        subscribeContainerBackgroundImageView?.run {
            // Reloads the themed background, since the attribute may resolve to a different
            // drawable after the configuration change.
            setImageResource(ThemeManager.getAttributeDrawable(context, R.attr.subscriptionBackground))
        }
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()

        // Keeps the settings list's bottom padding in step with the new tab bar height.
        settingsFragment?.updateBottomPadding()
    }

    /**
     * Returning false leaves back presses unconsumed by this fragment.
     */
    override fun onBackPressed(): Boolean = false
}
