package tv.vhx.collection

/** An entry of a list row's options dialog ([tv.vhx.ui.ItemOptionsDialog]). */
enum class OptionSelected {
    WATCHLIST, SHARE, DOWNLOAD, REMOVE, GET_THIS
}
