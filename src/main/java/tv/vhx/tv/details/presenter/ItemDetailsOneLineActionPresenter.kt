/*
 * Renders a leanback Action as a single button showing its first label and optional icon, colored
 * from the app's button color through ThemeManager. Creation records the parent's layout
 * direction. Each bind sets padding, icon side, focus tint, text color and label. Unbind clears
 * the listener, icons and padding so a recycled holder starts blank.
 */
package tv.vhx.tv.details.presenter

import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter

import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A presenter that renders one line actions built with a [Button].
 *
 * The property [Action.getLabel1] will be the text rendered
 * inside the actions [Button].
 */
class ItemDetailsOneLineActionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = parent.inflate(R.layout.lb_action_1_line)
        // Layout direction is captured once from the parent here and later decides which side of
        // the button holds the icon.
        return ActionViewHolder(view, parent.layoutDirection).apply {
            button.compoundDrawablePadding = view.resources.getDimensionPixelSize(R.dimen.margin_8dp)
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val action: Action = item as Action
        val actionViewHolder: ActionViewHolder = viewHolder as ActionViewHolder

        actionViewHolder.action = action
        val drawable = action.icon
        var color = ContextCompat.getColor(actionViewHolder.view.context,
                R.color.ias_button_color)
        // Contrasted against the button color, this tints the icon while the button has focus.
        val contrastedColor = ThemeManager.getContrastedColor(color)
        if (drawable != null) {
            // Buttons with an icon get a different start and end padding.

            val sizeLeft = actionViewHolder.view.resources.getDimensionPixelSize(R.dimen.margin_10dp)
            val sizeRight = actionViewHolder.view.resources.getDimensionPixelSize(R.dimen.margin_12dp)
            actionViewHolder.view.setPaddingRelative(sizeLeft, 0, sizeRight, 0)

            // Tint the icon with the contrasted color while the button is focused
            if (actionViewHolder.button.hasFocus()) {
                drawable.setTint(contrastedColor)
            } else {
                // A null tint list removes the tint, restoring the icon's own colors.
                drawable.setTintList(null)
            }
            // Replaces any listener from a previous bind and captures this action's drawable.
            actionViewHolder.button.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        drawable.setTint(contrastedColor)
                    } else {
                        drawable.setTintList(null)
                    }
                }
            })
        } else {
            val horizontalPadding = actionViewHolder.view.resources.getDimensionPixelSize(R.dimen.lb_action_padding_horizontal)
            actionViewHolder.view.setPaddingRelative(horizontalPadding, 0, horizontalPadding, 0)
        }

        // Set drawable at end or start depending on [layoutDirection]
        if (actionViewHolder.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // The drawable slots are absolute left and right, so RTL puts the icon on the right,
            // the leading edge in that direction.
            actionViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        } else {
            actionViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }

        // Text color is derived from the same resource color used for the icon tint.
        actionViewHolder.button.setTextColor(ThemeManager.getButtonTextColor(color))
        actionViewHolder.button.text = action.label1

    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val actionViewHolder = viewHolder as ActionViewHolder
        // Without this, the recycled button would keep tinting the previous action's drawable on
        // focus.
        actionViewHolder.button.setOnFocusChangeListener(null)
        actionViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        actionViewHolder.view.setPadding(0, 0, 0, 0)

        actionViewHolder.action = null
    }

    // Holds the views used to present an action
    class ActionViewHolder(view: View, var layoutDirection: Int) : ViewHolder(view) {

        val button: Button = view.findViewById(R.id.lb_action_button)
        var action: Action? = null
    }
}
