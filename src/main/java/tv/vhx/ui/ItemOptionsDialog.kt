/*
 * Shows a titled list dialog of row options: a caller picks one of the option lists below, and
 * [showFor] turns each entry into a label and hands the tapped entry back to the caller's
 * callback.
 */
package tv.vhx.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.collection.OptionSelected

/**
 * The options of a list row (My List, share, download, remove), offered as a list dialog. The option
 * sets say which entries a row may show.
 */
object ItemOptionsDialog {

    val all = listOf(OptionSelected.WATCHLIST, OptionSelected.SHARE, OptionSelected.DOWNLOAD)
    val noDownload = listOf(OptionSelected.WATCHLIST, OptionSelected.SHARE)
    val onlyShare = listOf(OptionSelected.SHARE)
    val onlyDownload = listOf(OptionSelected.DOWNLOAD)
    val onlyRemove = listOf(OptionSelected.REMOVE)
    val none = listOf<OptionSelected>()

    /**
     * Labels are built in the same order as [options], so the tapped index `which` maps straight
     * back to its entry. An empty list shows no dialog and never calls [onSelected].
     */
    fun showFor(context: Context, item: Item, options: List<OptionSelected>, onSelected: (OptionSelected) -> Unit) {
        if (options.isEmpty()) return
        val labels = options.map { option ->
            context.getString(
                when (option) {
                    OptionSelected.WATCHLIST ->
                        if (VimeoOTTApiClient.getBrandedProductApiClient().myListManager.isOnMyList(item)) {
                            R.string.general_actions_remove_from_my_list
                        } else {
                            R.string.general_actions_add_to_my_list
                        }
                    OptionSelected.SHARE -> R.string.general_actions_share
                    OptionSelected.DOWNLOAD -> R.string.general_actions_download
                    OptionSelected.REMOVE -> R.string.general_remove_button
                    OptionSelected.GET_THIS -> R.string.general_actions_get_this
                }
            )
        }
        AlertDialog.Builder(context, R.style.ThemedDialog)
            .setTitle(item.name)
            .setItems(labels.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                onSelected(options[which])
            }
            .show()
    }
}
