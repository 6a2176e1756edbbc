package tv.vhx.video

import androidx.transition.Transition

/**
 * A transition listener that only reports the end and the cancel of a transition.
 */
class SimpleTransitionListener(
    private val onEnd: (Transition) -> Unit = {},
    private val onCancel: (Transition) -> Unit = {}
) : Transition.TransitionListener {

    override fun onTransitionEnd(transition: Transition) = onEnd(transition)

    override fun onTransitionCancel(transition: Transition) = onCancel(transition)

    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}
}
