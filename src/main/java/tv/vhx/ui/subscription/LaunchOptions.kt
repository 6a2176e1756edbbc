package tv.vhx.ui.subscription

enum class LaunchAnimation { FADE, SLIDE }

/**
 * How the welcome gate opens: [resumeCurrentStep] opens it at the step the subscription manager keeps
 * instead of its start.
 */
data class LaunchOptions(
    val resumeCurrentStep: Boolean = false,
    val launchAnimation: LaunchAnimation = LaunchAnimation.FADE
)
