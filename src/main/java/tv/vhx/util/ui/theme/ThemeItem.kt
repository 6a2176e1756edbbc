/*
 * Lists the selectable themes, each tied to a style resource. ChangeThemeAdapter uses that
 * resource as the item's view type and as the value it reports on selection.
 */
package tv.vhx.util.ui.theme

import tv.vhx.R

enum class ThemeItem(val styleResourceId: Int) {

    PIERRE(R.style.PierreStyle),
    ALL_BLACK(R.style.AllBlackStyle),
    ALL_WHITE(R.style.AllWhiteStyle),
    BLACK_AND_WHITE(R.style.BlackAndWhiteStyle),
    WHITE_AND_BLACK(R.style.WhiteAndBlackStyle),
    PIERRE_LIGHT(R.style.PierreLightStyle),
    ALL_BLACK_LIGHT(R.style.AllBlackLightStyle),
    ALL_WHITE_LIGHT(R.style.AllWhiteLightStyle),
    BLACK_AND_WHITE_LIGHT(R.style.BlackAndWhiteLightStyle),
    WHITE_AND_BLACK_LIGHT(R.style.WhiteAndBlackLightStyle);

    companion object {
        /**
         * Builds a new list on each access. Its order, dark variants first and then light ones,
         * sets the adapter's item order and positions.
         */
        val allThemes: List<ThemeItem>
            get() = listOf(
                    PIERRE, ALL_BLACK, ALL_WHITE, BLACK_AND_WHITE, WHITE_AND_BLACK,
                    PIERRE_LIGHT, ALL_BLACK_LIGHT, ALL_WHITE_LIGHT, BLACK_AND_WHITE_LIGHT, WHITE_AND_BLACK_LIGHT
            )
    }
}
