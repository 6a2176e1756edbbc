package tv.vhx.util

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * SearchView that clears its focus when the back key is pressed and draws a custom background.
 */

class ClearFocusSearchView @JvmOverloads constructor(context: Context, attr: AttributeSet) : SearchView(context, attr) {

    /**
     * Hides the magnifier icon, then puts the styled drawable, or the dark default, behind the
     * edit frame.
     */
    init {
        // The SearchView shows its own magnifier icon next to the query field
        // Getting SearchView background does not reference the whole custom background
        // After a bit of try and fail, just remove the icon and hope for the best
        // findViewById returns null if the inflated layout lacks this view, so the icon step is
        // skipped.
        val magIcon = findViewById<ImageView>(R.id.search_mag_icon)
        if (magIcon != null) {
            magIcon.apply {
                visibility = View.GONE
                setImageDrawable(null)
            }
        }
        // then apply the custom view instead
        val styledAttributes = context.obtainStyledAttributes(attr, R.styleable.ClearFocusSearchView, 0, 0)
        // Index 0 is the first attribute in the ClearFocusSearchView styleable; null when the XML
        // does not set it.
        val customBackground = styledAttributes.getDrawable(0)
        val backgroundDrawable = customBackground
                ?: ContextCompat.getDrawable(context, R.drawable.dark_search_background)
        val searchFrameId = R.id.search_edit_frame
        val searchFrame = findViewById<View>(searchFrameId)
        searchFrame?.background = backgroundDrawable
        // The typed array must be recycled once the drawable has been read.
        styledAttributes.recycle()
    }

    /**
     * Clear focus when back button is pressed.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Focus is left alone in the layout editor preview.
        if (!isInEditMode) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                clearFocus()
            }
        }
        // The key is never consumed here, so the usual back handling still runs after focus is
        // cleared.
        return super.onKeyPreIme(keyCode, event)
    }
}
