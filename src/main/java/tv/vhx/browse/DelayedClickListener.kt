package tv.vhx.browse

import android.view.View

/**
 * A tap on a row's title opens the whole row; the view is disabled for [delayMillis] to ignore repeated taps.
 */
class DelayedClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val holder: BrowseRowHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, delayMillis)
        holder.onActionListener?.onItemSelected(view, holder.rowPosition, -1, false)
    }
}
