/*
 * Wraps a result row. Item rows pass drawing and tap handling to a VHXListItemHolder made for the
 * search screen. Only that holder's Selected action is forwarded to the listener, as a
 * SearchItemSelectedResult carrying the tapped view and item; every other action is ignored.
 */
package tv.vhx.search

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.Item
import tv.vhx.collection.VHXListItemHolder

/**
 * A row of [SearchAdapter]: a found item, drawn and tapped as a list item ([VHXListItemHolder]), or the
 * message cell.
 */
class SearchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val listItemHolder = VHXListItemHolder(itemView, null, Screen.SEARCH)

    fun bindItem(item: Item) {
        listItemHolder.bind(item)
    }

    fun setOnSearchItemSelectedListener(listener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)?) {
        listItemHolder.setOnItemActionCallback { action ->
            if (action is VHXListItemHolder.ItemAction.Selected) {
                listener?.invoke(SearchAdapter.SearchItemSelectedResult.Selected(action.view, action.item))
            }
        }
    }

    /**
     * Makes the row visible, then sets the text; if the layout has no search_message view, only
     * the visibility changes.
     */
    fun bindMessage(@StringRes messageRes: Int) {
        itemView.visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.search_message)?.setText(messageRes)
    }
}
