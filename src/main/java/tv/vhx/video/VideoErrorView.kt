/*
 * Shows a playback error overlay with a message and one action button, fading it in and out.
 * showAs stores the error type, which sets both texts, and then posts a delayed fade-in on the
 * main looper. hide cancels any pending fade-in, fades the view out and marks it invisible at the
 * end. Clicks on the button reach actionPressed, with the button disabled for one second after
 * each press.
 */
package tv.vhx.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat

import java.util.concurrent.TimeUnit

import tv.vhx.R

class VideoErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Serves both as the fade length and as the delay before a fade-in starts, so showAs
         * reaches full opacity after about 600 ms.
         */
        private const val FADE_DURATION: Long = 300
    }

    enum class ErrorType(val titleResId: Int, val actionResId: Int) {
        GENERIC(R.string.video_player_playback_generic_message_error, R.string.general_retry_button),
        NETWORK(R.string.general_no_connection_error, R.string.general_retry_button),
        HDCP(R.string.video_player_drm_error_insufficient_protection_description_text, R.string.general_ok_button),
        CAST(R.string.video_player_chromecast_cast_error, R.string.general_ok_button),
        CAST_DRM(R.string.video_player_drm_chromecast_not_supported_error, R.string.general_ok_button),
        TIMEOUT(R.string.video_player_playback_generic_message_error, R.string.general_retry_button),
    }

    var actionPressed: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Making the view visible only when the fade starts keeps it invisible during the posted
     * delay.
     */
    private val showAction = Runnable {
        alpha(this, 1.0f)
                .setDuration(FADE_DURATION)
                .withStartAction { visibility = View.VISIBLE }
    }

    val title: TextView by lazy { findViewById<TextView>(R.id.video_error_title) }
    val action: Button by lazy { findViewById<Button>(R.id.video_error_action) }

    var errorType: ErrorType? = null
        set(value) {
            // A null type is stored but leaves the previous texts in place.
            value?.let {
                title.setText(it.titleResId)
                action.setText(it.actionResId)
            }
            field = value
        }

    init {
        // Must run before action is read below, since both lazy lookups search the inflated
        // children.
        inflate(context, R.layout.video_error_layout, this)

        val debounceMillis: Long = TimeUnit.SECONDS.toMillis(1)
        action.setOnClickListener {
            // Disabling the button before the callback ignores repeat taps for one second, and the
            // re-enable is posted on the button's own queue.
            action.isEnabled = false
            action.postDelayed({ action.isEnabled = true }, debounceMillis)
            actionPressed?.invoke()
        }

        alpha = 0f
        visibility = View.INVISIBLE
    }

    fun showAs(errorType: ErrorType) {
        this.errorType = errorType
        // The fade-in runs on the main thread, whichever thread calls this.
        mainHandler.removeCallbacks(showAction)
        mainHandler.postDelayed(showAction, FADE_DURATION)
    }

    fun hide() {
        mainHandler.removeCallbacks(showAction)
        alpha(this, 0.0f)
                .setDuration(FADE_DURATION)
                .withEndAction { visibility = View.INVISIBLE }
    }

    /**
     * Alpha zero counts as not shown, whatever the visibility flag says.
     */
    override fun isShown(): Boolean {
        return alpha > 0 && super.isShown()
    }

    /**
     * Animates the view's alpha with any previous start and end actions cleared.
     */
    fun alpha(view: View, value: Float): ViewPropertyAnimatorCompat {
        return ViewCompat.animate(view).alpha(value)
                .withStartAction(null)
                .withEndAction(null)
    }
}
