/*
 * Lays out a header row with a title that takes the spare width and a sort control at its end. The
 * owner sets the title text and hands in optional actions; passing null for an action turns its
 * control off.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The row above a collection's items: its title (the video count or the season, which opens the season
 * picker when a dropdown action is set) and a sort button.
 */
class CollectionHeaderRow(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context)
    private val sortButton = TextView(context)

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.collection_header_padding)
        setPadding(padding, padding, padding, padding)
        val textColor = ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
        titleView.setTextColor(textColor)
        titleView.textSize = 16f
        // Width 0 with weight 1 gives the title all the space the sort button leaves, so a long
        // title can't push the button out.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        sortButton.setTextColor(textColor)
        sortButton.setText(R.string.item_details_sort_button)
        sortButton.setPadding(padding, 0, 0, 0)
        addView(sortButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnTitleDropdownAction(action: (() -> Unit)?) {
        // Resource id 0 means no end drawable, so the arrow shows only when a dropdown action
        // exists.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (action != null) R.drawable.ic_dropdown else 0, 0)
        titleView.setOnClickListener(action?.let { View.OnClickListener { it() } })
        // Set after the listener, because attaching a listener makes a view clickable, while
        // clearing the listener does not undo that.
        titleView.isClickable = action != null
    }

    fun setOnSortButtonAction(action: (() -> Unit)?) {
        // GONE rather than INVISIBLE, so with no sort action the title gets that space too.
        sortButton.visibility = if (action != null) View.VISIBLE else View.GONE
        sortButton.setOnClickListener(action?.let { View.OnClickListener { it() } })
    }
}
