package tv.vhx.tv.details

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import tv.vhx.R

/**
 * Dialog used to show item description on TV.
 *
 * @constructor Creates the dialog with the given context and text to show.
 *
 * @param context The context to use.
 * @param text The text to show in the dialog.
 */
class TvItemDescriptionDialog(context: Context, val text: String?) : AppCompatDialog(context, R.style.TvItemDetailDialog) {
    init {
        setContentView(R.layout.tv_item_description_dialog)

        // A null text leaves the view empty, and a missing view is skipped.
        findViewById<TextView>(R.id.text)?.text = text
    }
}
