/*
 * Builds a fullscreen dialog that lists seasons through the given adapter under a toolbar titled
 * with the seasons label; closing it by the toolbar's navigation button or any other way fires the
 * supplied dismiss listener.
 */
package tv.vhx.collection

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.dialog.CustomDialog
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class SeasonFullscreenDialog(context: Context, seasonAdapter: CollectionSeasonAdapter, onDismissListener: DialogInterface.OnDismissListener) : CustomDialog.Builder(context, R.layout.dialog_season_chooser) {

    /**
     * Must stay above init, since Kotlin runs property initializers and init blocks in source
     * order and init uses this field.
     */
    val toolbar: Toolbar = rootView.findViewById<Toolbar>(com.vimeo.player.R.id.toolbar)

    init {
        setOnDismissListener(onDismissListener)
        toolbar.setTitle(R.string.general_item_detail_season_plural_text)
        // Phones get a back arrow, every other device type a close icon.
        toolbar.setNavigationIcon(
                ThemeManager.getAttributeDrawable(context, if (Device.type == Device.Type.PHONE)
                    R.attr.actionBarBackDrawable
                else
                    R.attr.actionBarCloseDrawable)
        )
        toolbar.setNavigationOnClickListener { dismiss() }
        setFullscreen(true)

        rootView.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(rootView.context)
            adapter = seasonAdapter
        }
    }
}
