package tv.vhx.util.ui

import android.view.View
import java.util.concurrent.TimeUnit

object LegacyDisableViewClickHelper {
    private const val Disable_Multiple_Click_Duration_In_Seconds: Long = 1

    /**
     * Simple helper to disable multiple clicks on a view (so that the view does not receive multiple actions)
     * @param view: View that should be disabled for multiple clicks
     * @return true if view was set and delay was posted successfully
     */
    fun disableMultipleClicks(view: View?): Boolean? {
        // Returns null for a null view, otherwise the result of postDelayed. The view is
        // re-enabled one second later.
        return view?.let {
            // Let's disable the view for double clicks
            it.isEnabled = false

            // And re-enable the view after a set amount of seconds
            return it.postDelayed(
                { it.isEnabled = true },
                TimeUnit.SECONDS.toMillis(Disable_Multiple_Click_Duration_In_Seconds)
            )
        }
    }
}
