/*
 * Binds one row of the search suggestion list, which is either a section header with a title or a
 * recent-search entry with a title and a close icon. Each view is looked up lazily, so a row whose
 * layout lacks a view gets null and that part of the bind is skipped. On a recent-search row,
 * tapping the title reports the entry as selected and tapping the close icon reports it as
 * cleared. Both handlers send the row position and title to the optional listener, and each
 * disables the tapped view for one second.
 */
package tv.vhx.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R

class SearchSuggestionHolder(
    itemView: View,
    private val listener: ((SearchSuggestionAdapter.SuggestionSelectedResult) -> Unit)?
): BaseHolder(itemView) {

    /**
     * Looked up once, on first access, and cached after that; stays null if this row's layout has
     * no such view.
     */
    private val headerTitle: TextView? by lazy { itemView.findHeaderTitle() }
    private val recentTitle: TextView? by lazy { itemView.findRecentTitle() }
    private val recentClose: ImageView? by lazy { itemView.findRecentClose() }

    fun bindHeader(text: String) {
        headerTitle?.text = text
    }

    fun bindRecent(title: String) {
        recentTitle?.run {
            text = title
            // The listener is replaced on every bind, so the captured title always belongs to the
            // item bound most recently.
            setOnClickListener(object: View.OnClickListener {

                private val debounceMillis = TimeUnit.SECONDS.toMillis(1)
                private val target = this@run
                override fun onClick(v: View) {
                    // A disabled view takes no clicks, so a second tap within 1000 ms (one second)
                    // is dropped until the posted action enables the view again.
                    target.isEnabled = false
                    target.postDelayed({ target.isEnabled = true }, debounceMillis)
                    // The position is read when the tap happens, not when the row is bound.
                    listener?.invoke(SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentSelected(adapterPosition, title))
                }
            })
        }

        recentClose?.run {
            setOnClickListener(object: View.OnClickListener{

                private val debounceMillis = TimeUnit.SECONDS.toMillis(1)
                private val target = this@run
                override fun onClick(v: View) {
                    target.isEnabled = false
                    target.postDelayed({ target.isEnabled = true }, debounceMillis)
                    // Same debounce as the title; only the result type differs, so the receiver
                    // can tell clearing from selecting.
                    listener?.invoke(SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentCleared(adapterPosition, title))
                }
            })
        }
    }
}

private fun View.findHeaderTitle(): TextView? = findViewById(R.id.search_header_title)
private fun View.findRecentTitle(): TextView? = findViewById(R.id.search_recent_title)
private fun View.findRecentClose(): ImageView? = findViewById(R.id.search_recent_close)
