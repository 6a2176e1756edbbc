/*
 * Builds a NetworkErrorView whose retry button first shows loading and then runs the stored retry
 * action; the loading lasts until the caller calls stopLoading. The appearance options (white icon
 * and text, a background colour with an alpha, and focus held on the retry button) are flags read
 * only in onCreateView. They take effect only if they are set before the view is created.
 */
package tv.vhx.tv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.util.connectivity.NetworkErrorView

/**
 * A full-screen connection error with a retry button, which shows loading until [stopLoading].
 */
class TvErrorFragment : Fragment() {

    companion object {
        fun newInstance(retryAction: () -> Unit) = TvErrorFragment().apply { setRetryAction(retryAction) }
    }

    private var retryAction: () -> Unit = {}
    private var whiteIconAndText = false
    @ColorInt private var backgroundColor: Int? = null
    private var backgroundAlpha = 255
    private var trapFocus = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        NetworkErrorView(inflater.context).apply {
            onRetryButtonListener = {
                startLoading()
                retryAction()
            }
            if (whiteIconAndText) {
                findViewById<ImageView>(R.id.wifi_image).setColorFilter(Color.WHITE)
                (getChildAt(0) as ViewGroup).run { (0 until childCount).forEach { (getChildAt(it) as? TextView)?.setTextColor(Color.WHITE) } }
            }
            // The colour goes on the first child rather than on this view. The alpha is used only
            // when a colour has been set.
            backgroundColor?.let { getChildAt(0).background = ColorDrawable(it).apply { alpha = backgroundAlpha } }
            // Focus stays on the retry button while this covers the screen.
            if (trapFocus) findViewById<View>(R.id.refresh_button).run { nextFocusUpId = id; nextFocusDownId = id; nextFocusLeftId = id; nextFocusRightId = id }
        }

    /**
     * Does nothing before the view exists or after it is gone.
     */
    fun stopLoading() {
        (view as? NetworkErrorView)?.stopLoading()
    }

    fun setRetryAction(action: () -> Unit) {
        retryAction = action
    }

    fun useWhiteIconAndText() {
        whiteIconAndText = true
    }

    fun setBackgroundColor(@ColorInt color: Int) {
        backgroundColor = color
    }

    /** 0 (clear) to 255 (opaque); applies to the colour set by [setBackgroundColor]. */
    fun setBackgroundAlpha(alpha: Int) {
        backgroundAlpha = alpha
    }

    fun preventFocusEscape() {
        trapFocus = true
    }
}
