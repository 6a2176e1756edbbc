/*
 * Draws the SettingsDividerRow header as an inflated spacer whose height comes from a dimension
 * resource; it shows no data, so binding and unbinding do nothing.
 */
package tv.vhx.tv.home

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.extension.inflate

class SettingsDividerPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
            ViewHolder(parent.inflate(R.layout.tv_header_space_divider).apply { layoutParams.height = parent.context.resources.getDimensionPixelSize(R.dimen.tv_settings_row_divider_height) })

    override fun onBindViewHolder(holder: ViewHolder?, item: Any?) {
    }

    override fun onUnbindViewHolder(holder: ViewHolder?) {
    }
}
