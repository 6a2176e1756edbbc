/*
 * A network error view with a retry button that swaps to a spinner while a retry runs. A caller
 * adds it with showOnContainer, listens through onRetryButtonListener, wraps the retry in
 * startLoading and stopLoading, then calls dismiss. startedLoading links the two loading calls so
 * the spinner stays visible for at least two seconds. The whole view fades over
 * ANIMATION_DURATION, and the button/spinner swap fades over 300 ms.
 */
package tv.vhx.util.connectivity

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import java.util.concurrent.TimeUnit

import kotlin.math.max

import tv.vhx.R
import tv.vhx.extension.fadeInStartAction
import tv.vhx.extension.removeFromParent
import tv.vhx.util.ui.theme.ThemeManager

class NetworkErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    companion object {
        const val ANIMATION_DURATION = 200L

        private const val MINIMUM_LOADING_DURATION = 2000L
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.network_error, this, true)
        findViewById<ImageView>(R.id.wifi_image).setColorFilter(ThemeManager.getAttributeColor(context, R.attr.primaryTextColor))
        val refreshButton = getButton()
        // One second: the button is disabled for this long after each tap, so taps during that
        // time are ignored.
        val tapThrottle = TimeUnit.SECONDS.toMillis(1)
        refreshButton.setOnClickListener {
            refreshButton.apply {
                // Disable the button for a short period to avoid tap spamming
                isEnabled = false
                postDelayed({ isEnabled = true }, tapThrottle)
            }
            onRetryButtonListener?.invoke()
        }
    }

    var onRetryButtonListener: (() -> Unit)? = null

    private fun getButton(): Button = findViewById<Button>(R.id.refresh_button)

    private fun getSpinner(): ProgressBar = findViewById<ProgressBar>(R.id.refresh_loading)

    private var startedLoading : Long = 0
    fun startLoading() {
        getButton().apply {
            // The fades are posted, so they start on a later UI pass. The button ends INVISIBLE
            // rather than GONE, so it keeps its space and the layout does not shift.
            post {
                animate().alpha(0f).setDuration(300).withEndAction { visibility = View.INVISIBLE }.start()
                getSpinner().apply {
                    animate().alpha(1f).setDuration(300).withStartAction(fadeInStartAction(this)).withEndAction { }.start()
                }
            }
        }
        // The start time is taken at the call, outside the post, so stopLoading measures from
        // here.
        startedLoading = System.currentTimeMillis()
    }

    fun stopLoading() {
        // For example, a stop 500 ms after the start waits 2000 - 500 = 1500 ms. A stop 3000 ms
        // after the start gives a negative value, which is clamped to 0, so the swap runs at once.
        val remainingDelay = max(0, MINIMUM_LOADING_DURATION - (System.currentTimeMillis() - startedLoading))
        getButton().postDelayed({
            getButton().apply {
                animate().alpha(1f).setDuration(300).withStartAction(fadeInStartAction(this)).withEndAction { }.start()
                getSpinner().apply {
                    animate().alpha(0f).setDuration(300).withEndAction { visibility = View.INVISIBLE }.start()
                }
            }
        }, remainingDelay)
    }

    fun showOnContainer(container: ViewGroup) {
        // The view starts transparent so it does not flash at full opacity before the fade-in.
        alpha = 0f
        container.addView(this)
        animate().alpha(1f).setDuration(ANIMATION_DURATION).start()
    }

    fun dismiss(removeFromParent: Boolean = true) {
        // With removeFromParent false, the view stays in its container at alpha 0.
        animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction { if (removeFromParent) removeFromParent() }.start()
    }
}
