/*
 * Keeps a placeholder flag for the title and one for the summary, and applies them when the row is
 * bound: a placeholder text is drawn at half opacity, a real value fully opaque. The two-argument
 * setters store the flag first and then call the standard setter, so the flag is already set when
 * the row is next bound.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

/**
 * A [Preference] whose title or summary can be a placeholder (shown faded) rather than a value.
 */
class CustomPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs) {

    private var isTitlePlaceholder = false
    private var isSummaryPlaceholder = false

    fun setTitle(title: String?, isPlaceholder: Boolean) {
        isTitlePlaceholder = isPlaceholder
        setTitle(title)
    }

    fun setSummary(summary: String?, isPlaceholder: Boolean) {
        isSummaryPlaceholder = isPlaceholder
        setSummary(summary)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // Alpha is set on every bind, including back to 1, so a recycled view never keeps a faded
        // look from an earlier preference.
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.title) as? TextView)?.alpha = if (isTitlePlaceholder) 0.5f else 1f
        (holder.findViewById(android.R.id.summary) as? TextView)?.alpha = if (isSummaryPlaceholder) 0.5f else 1f
    }
}
