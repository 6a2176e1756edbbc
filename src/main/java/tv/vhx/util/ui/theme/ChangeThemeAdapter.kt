/*
 * Shows one item per ThemeItem, inflated under that theme's own style, and reports the tapped
 * item's style resource through onItemSelected. getItemViewType returns the style id as the view
 * type. onCreateViewHolder uses that id to build a ContextThemeWrapper, so each theme has its own
 * view type and holder pool.
 */
package tv.vhx.util.ui.theme

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

class ChangeThemeAdapter() : RecyclerView.Adapter<ThemeViewHolder>() {

    var onItemSelected: ((itemStyleResourceId: Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val parentContext = parent.context
        val itemContext = ContextThemeWrapper(parentContext, viewType)
        val itemLayout = LayoutInflater.from(itemContext).inflate(R.layout.item_theme, parent, false)
        return ThemeViewHolder(itemLayout)
    }

    override fun getItemCount(): Int = ThemeItem.allThemes.size

    override fun getItemViewType(position: Int): Int = ThemeItem.allThemes[position].styleResourceId

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        // onItemSelected is read at click time, so a callback set after binding still receives the
        // click.
        holder.onClick = {
            onItemSelected?.invoke(ThemeItem.allThemes[position].styleResourceId)
        }
    }
}
