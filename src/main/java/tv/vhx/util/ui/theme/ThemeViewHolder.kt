package tv.vhx.util.ui.theme

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R

class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** Area that will detect and respond to clicks for the item */
    private val clickContainer: View = itemView.findViewById(R.id.theme_item_click_container)

    var onClick: (() -> Unit)? = null
        set(value) {
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            // Disable the container for a second after each click to ignore repeated taps
            clickContainer.setOnClickListener {
                // Disable and schedule the re-enable before invoking the callback, so the
                // re-enable stays queued even if the callback throws.
                clickContainer.isEnabled = false
                clickContainer.postDelayed({ clickContainer.isEnabled = true }, delayMillis)
                value?.invoke()
            }
        }
}
