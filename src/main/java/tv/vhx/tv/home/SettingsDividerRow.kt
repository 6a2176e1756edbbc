package tv.vhx.tv.home

import androidx.leanback.widget.DividerRow

/** The space in the side menu between the sections and Settings. */
class SettingsDividerRow : DividerRow()
