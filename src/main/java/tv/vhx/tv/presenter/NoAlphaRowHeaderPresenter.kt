package tv.vhx.tv.presenter

import androidx.leanback.widget.RowHeaderPresenter

/**
 * A row header that stays fully drawn whether or not its row is selected.
 */
class NoAlphaRowHeaderPresenter : RowHeaderPresenter() {
    override fun onSelectLevelChanged(holder: ViewHolder) {}
}
