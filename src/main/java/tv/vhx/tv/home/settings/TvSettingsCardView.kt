/*
 * A focusable card that inflates the settings card layout. When its selection state changes, it
 * switches its background between the card's initial background color and the branded color. It
 * then recolors the icon tint and title text based on that background.
 */
package tv.vhx.tv.home.settings

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import tv.vhx.R
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

class TvSettingsCardView(context: Context) : CardView(context) {

    private lateinit var settingsCardIcon: ImageView
    private lateinit var settingsCardTitle: TextView

    private var defaultBackgroundColor: Int = -1
    private var selectedBackgroundColor: Int = -1

    init {
        inflate(context, R.layout.tv_settings_card, this)
        isFocusable = true

        settingsCardIcon = findViewById(R.id.settingsCardIcon)
        settingsCardTitle = findViewById(R.id.settingsCardTitle)

        // The background color is captured once at construction, so later changes to the card's
        // background color are not picked up as the unselected color.
        cardBackgroundColor.defaultColor.let {
            defaultBackgroundColor = it
        }
        Branded.iasButtonColor.let {
            selectedBackgroundColor = it
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        val backgroundColor = when (selected) {
            true -> selectedBackgroundColor
            false -> defaultBackgroundColor
        }
        setBackgroundColor(backgroundColor)
        // ThemeManager computes both the icon tint and the text color from the chosen background,
        // so both change along with the selection.
        settingsCardIcon.drawable.setTint(ThemeManager.getContrastedColor(backgroundColor))
        settingsCardTitle.setTextColor(ThemeManager.getTextColor(backgroundColor))
    }
}
