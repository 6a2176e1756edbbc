/*
 * Builds a small dismissible prompt card anchored to the bottom end of its container, in two
 * variants: an offer of available purchases and an offer to switch theme. Each factory fills the
 * title and button text, picks a button background, records a variant code and wires the action
 * button. A caller displays the card through showIn, which attaches it and clears the matching
 * preference. The close button and the action button both detach the card from its parent.
 */
package tv.vhx.ui

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.removeFromParent
import tv.vhx.extension.setMargins
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class TipView private constructor(context: Context) : FrameLayout(context) {
    /**
     * Variant code that stays -1 from init until a factory sets it; showIn clears no preference
     * while it is -1.
     */
    private var type: Int
    /**
     * These lazy lookups first run after init has inflated the layout into this view, so the ids
     * resolve.
     */
    private val titleTextView by lazy { findViewById<AppCompatTextView>(R.id.title) }
    var title: String = ""
        set(value) {
            field = value
            titleTextView.text = value
        }
    private val buttonTextView by lazy { findViewById<AppCompatTextView>(R.id.action_button) }
    var buttonText: String = ""
        set(value) {
            field = value
            buttonTextView.text = value
        }
    private val closeButton by lazy { findViewById<ImageButton>(R.id.close_button) }

    companion object {
        fun newPurchaseInstance(context: Context, action: () -> Unit): TipView = TipView(context).apply {
            title = context.getString(R.string.general_prompt_purchases_available_message_text)
            buttonText = context.getString(R.string.general_prompt_purchases_available_button)
            buttonTextView.setBackgroundResource(
                if (ThemeManager.getThemeBasedOnLuminosity() != R.style.AppTheme) {
                    R.drawable.light_theme_prompt_button_bg
                } else {
                    R.drawable.dark_theme_prompt_button_bg
                }
            )
            type = PURCHASE_TYPE
            setOnActionButtonClick {
                action.invoke()
            }
        }

        fun newThemeInstance(context: Context, themeResId: Int, action: () -> Unit): TipView =
            TipView(ContextThemeWrapper(context, themeResId)).apply {
                // Title and message are joined by a newline and used as a format pattern whose
                // argument names the non-default theme, so a light default inserts the dark theme
                // title.
                title = String.format(
                    "${context.getString(R.string.general_prompt_switch_theme_title_text)}\n${context.getString(R.string.general_prompt_switch_theme_message_text)}",
                    if (Branded.isLightThemeDefault) {
                        context.getString(R.string.general_theme_dark_title_text)
                    } else {
                        context.getString(R.string.general_theme_light_title_text)
                    }
                )
                buttonText = context.getString(R.string.general_prompt_switch_theme_button)
                buttonTextView.setBackgroundResource(
                    if (themeResId != R.style.AppTheme) {
                        R.drawable.light_theme_prompt_button_bg
                    } else {
                        R.drawable.dark_theme_prompt_button_bg
                    }
                )
                type = THEME_TYPE
                setOnActionButtonClick {
                    action.invoke()
                }
            }

        private const val THEME_TYPE = 0
        private const val PURCHASE_TYPE = 1
    }

    init {
        type = -1
        inflate(context, R.layout.view_tip, this)
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.END
        }
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

        setupView()
    }

    private fun setupView() {
        val margin = context.resources.getDimension(R.dimen.tip_view_margin).toInt()
        // With a 16 px margin and a 56 px action bar height, the bottom margin is 72 px and the
        // right margin stays 16 px.
        val bottomMargin = margin + Device.getActionBarHeight()
        setMargins(right = margin, bottom = bottomMargin)
        setOnClickListener {
            // enforce clicks to not affect the layouts below it:
        }
        closeButton.setOnClickListener {
            removeFromParent()
        }
    }

    /**
     * Replaces any earlier action listener; the action runs before the card detaches itself.
     */
    fun setOnActionButtonClick(action: () -> Unit) {
        buttonTextView.setOnClickListener {
            action.invoke()
            // close TipView
            removeFromParent()
        }
    }

    fun showIn(container: ViewGroup?): TipView {
        // With a null container nothing is added, but the preference below is still cleared.
        container?.addView(this)
        // Clearing on display means the tip counts as shown once, whether it is then tapped,
        // closed or left alone.
        when (type) {
            THEME_TYPE -> VHXApplication.preferences.showSwitchThemeTip = false
            PURCHASE_TYPE -> VHXApplication.preferences.showPurchasesTip = false
        }
        return this
    }

}
