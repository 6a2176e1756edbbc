package tv.vhx

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.ui.BlurView

/**
 * Display this fragment's view as a modal dialog.
 */
abstract class ModalBaseFragment : NoNetworkOverlayBaseFragment(), AuthenticationObserver {

    // MARK: Dialog's View

    var contentView: View? = null
        private set

    /**
     * The no-network overlay is placed inside the dialog content, not over the dim background. It
     * is null until inflate has run.
     */
    override fun getNoNetworkOverlayContainer() = contentView as? ViewGroup

    override fun inflate(inflater: LayoutInflater?, layoutId: Int, container: ViewGroup?): View? {
        // With no inflater, contentView keeps its previous value.
        if (inflater == null) {
            return null
        }

        // The root fragment view - with a dim background, and a fixed container
        // used to center the dialog's layout - which will be placed on top
        val fragmentView = inflater.inflate(R.layout.fragment_modal, container, false) as FrameLayout

        // The dialog's layout
        contentView = inflater.inflate(layoutId, fragmentView, false)

        // Place the content of the dialog on top of the dim background
        fragmentView.addView(contentView)

        // Center the dialog's content in the frame
        (contentView?.layoutParams as? FrameLayout.LayoutParams)?.let {
            // The content was inflated with fragmentView as parent, so its layoutParams are
            // FrameLayout.LayoutParams and can take a gravity.
            it.gravity = Gravity.CENTER
        }

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dimBackgroundView is looked up in the fragment's view, so the layout is refreshed only
        // after that view exists.
        refreshLayout()

        // Start the postponed enter transition after a short delay
        Handler().postDelayed({
            // The 500 ms delay also sets hasStartedPostponedTransition through the override below.
            startPostponedEnterTransition()
        }, 500)
    }

    /**
     * Indicates the intended layout for the modal fragment, which can be
     * set dynamically.
     */
    var useModalLayout: Boolean
        get() = _useModalLayout
        set(value) {
            // The layout is refreshed only when the value actually changes.
            if (_useModalLayout != value) {
                _useModalLayout = value
                refreshLayout()
            }
        }
    private var _useModalLayout: Boolean = true

    /**
     * Determines the width of the modal layout based on a percentage of the
     * current device's smaller screen dimension and screen layout.
     */
    val modalWidth: Int
        get() {
            // Example with screen dimensions 1080 and 1920: portrait modal gives 1080, landscape
            // modal gives 972 (1080 × 0.9), non-modal portrait gives 1080 and non-modal landscape
            // gives 1920.
            var widthPercentage = 1f

            // Use a defined width, which works in portrait and landscape.
            if (isOnPortrait && useModalLayout) {
                widthPercentage = 1f
            } else if (useModalLayout) {
                widthPercentage = 0.9f
            } else if (isOnPortrait) {
                return Device.smallerScreenDimension
            } else {
                return Device.largerScreenDimension
            }

            return (Device.smallerScreenDimension * widthPercentage).toInt()
        }

    private val isOnPortrait: Boolean
        get() = Device.orientation == Configuration.ORIENTATION_PORTRAIT


    // MARK: Fragment overrides

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (isInPictureInPictureMode()) {
            // Ignore any modal layout updates while in picture-in-picture mode,
            // because the task off-screen may have outdated dimensions
        } else {
            refreshLayout()
        }
    }

    // MARK: Layout

    protected var hasStartedPostponedTransition = false

    override fun startPostponedEnterTransition() {
        super.startPostponedEnterTransition()
        // Set after super so the flag is true only once the transition has been started.
        hasStartedPostponedTransition = true
    }

    private fun refreshLayout() {
        // A local copy lets the lazily bound property be smart-cast to non-null below.
        val dimBackgroundView = dimBackgroundView

        if (useModalLayout && dimBackgroundView != null) {
            /* Sets the opacity of the dimBackgroundView to 0 to prepare it for its upcoming animation in */
            dimBackgroundView.alpha = 0f

            /* this code covers the case where a modal goes back to the right state, but we need to have it
             * blur its background if the screen on which it is placed on top is also a modal */

            // This method may be called when there is no visible fragment behind the modal because the
            // app is in picture-in-picture mode.
            val fragmentBehind = visibleFragmentBehind?.let {
                // Try to support a chain of many modals
                if (it is ModalBaseFragment && it.useModalLayout) {
                    // A modal behind reuses its own blur source, so the blur shows the non-modal
                    // screen under the whole chain rather than another dim layer.
                    it.dimBackgroundView?.blurSource
                }
                // Support any other fragment type
                else {
                    it.view as? ViewGroup
                }
            }

            /* Note: We need to set the blurSource once again because this whole code has
             * to happen after the view currently shown has been resized */
            dimBackgroundView.blurSource = fragmentBehind

            // Allow the user to dismiss the dialog by tapping outside, ignoring repeated taps within a second
            val clickIntervalMillis = TimeUnit.SECONDS.toMillis(1)
            // Each refreshLayout installs a new listener with its own lastClickTime, so the
            // one-second window restarts. Taps at 2000 ms and 2600 ms call onDimBackgroundPressed
            // once, and the next accepted tap is at 3000 ms or later.
            var lastClickTime = 0L
            dimBackgroundView.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickTime >= clickIntervalMillis) {
                    lastClickTime = now
                    onDimBackgroundPressed()
                }
            }

            /* post a 250 ms delay now that we have a blurSource to call ''refreshBlur()'' so the
             * views in the above fragment have paused the transition and are now sized properly */
            dimBackgroundView.postDelayed({
                dimBackgroundView.refreshBlur()
            }, 250)
        } else {
            /* We are probably transitioning between non-modal and modal, so as the modal opens/closes,
             * the dimBackgroundView needs fade out (to parallel the modal's dismiss transition) */
            dimBackgroundView?.let {
                it.animate().alpha(0f).setDuration(300).withEndAction {
                    it.alpha = 0f
                }.start()
            }
        }

        /* Tell the contentView to expand either vertically or horizontally
         * to the appropriate dimension. */
        contentView?.layoutParams?.width = modalWidth
    }

    val dimBackgroundView: BlurView? by lazyBind(R.id.modal_blur_view)

    /**
     * Override this method to handle the dim background being tapped
     */
    open fun onDimBackgroundPressed(): Unit? = activity?.onBackPressed()
}
