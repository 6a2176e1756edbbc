package tv.vhx.settings

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import tv.vhx.R

/**
 * Overridden [PreferenceCategory] to support showing some extra info text.
 * Kept other defaults from the [PreferenceCategory]
 *
 * All the UI layout work is done in the [onBindView] function
 */

class CustomPreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PreferenceCategory(context, attrs, defStyleAttr) {
    /**
     * Setting info before the view is bound only stores it. onBindView applies it later.
     */
    var info: String? = null
        set(value) {
            field = value
            updateInfoTextView()
        }

    var infoTextView: TextView? = null

    private fun onBindView(view: View) {
        with(view.findViewById<TextView>(R.id.title)) {
            setTextColor(ContextCompat.getColor(view.context, R.color.settings_header_color))
            // Wrap-content width keeps the title only as wide as its text.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            text = title
            // Hides the whole category row, not just the title, when the title is empty.
            view.visibility = if (!TextUtils.isEmpty(title)) View.VISIBLE else View.GONE
        }

        // Keeps the most recently bound view so later info changes update it directly.
        infoTextView = view.findViewById(R.id.preference_category_info)
        updateInfoTextView()
    }

    /*
     * Updates the info TextView with the current info text
     */
    private fun updateInfoTextView() {
        infoTextView?.text = info
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        onBindView(holder.itemView)
    }

    init {
        layoutResource = R.layout.custom_preference_category
    }
}
