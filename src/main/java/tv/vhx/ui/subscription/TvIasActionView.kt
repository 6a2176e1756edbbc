/*
 * A focusable TV row that works in one of three modes, chosen by the editable and checkable flags:
 * plain title and description text, a checkbox, or a text input. Init inflates the layout under a
 * themed context and looks up the four child views. It then reads the XML attributes through
 * setupAttributes, whose setters may rebuild the children, and finishes with setupChildViews.
 * Focus and enabled changes recolour the visible text, and the Checkable calls read and write the
 * child checkbox's state.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Checkable
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

class TvIasActionView
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attributeSet, defStyle), Checkable {

    // Returns the whole incoming text with whitespace stripped, and InputFilter inserts that text
    // in place of the typed range, so pasting "a b c" gives "abc".
    object InputFilters {
        val SPACE = InputFilter { charSequence, start, end, dest, dstart, dend ->
            charSequence.toString().filterNot { it.isWhitespace() }
        }
    }

    // Values for actionInputType, compared against the integer read from the iasInputType
    // attribute.
    companion object {
        const val TEXT = 0
        const val EMAIL = 1
        const val PASSWORD = 2
    }

    // PASSWORD sets a masked text class and a bold typeface, EMAIL leaves the current input type
    // as it is, and any other value, TEXT included, resets the input to the plain text class.
    var actionInputType: Int = TEXT
        set(value) {
            field = value
            when(value) {
                EMAIL -> {}
                PASSWORD -> {
                    inputEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    inputEditText.typeface = Typeface.DEFAULT_BOLD
                }
                else -> inputEditText.inputType = InputType.TYPE_CLASS_TEXT
            }
        }
    // Setting the same value returns early without rebuilding; setting both this and checkable to
    // true makes setupChildViews throw IllegalStateException.
    var editable: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            setupChildViews()
        }
    var checkable: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            setupChildViews()
        }
    // Both colours are resolved lazily on first use in a focus or enabled change; the first is a
    // contrast colour computed against ias_button_color.
    private val contrastedTextColor by lazy { ThemeManager.getContrastedColor(ContextCompat.getColor(context, R.color.ias_button_color)) }
    private val defaultTextColor by lazy { ThemeManager.getAttributeColor(context, R.attr.primaryTextColor) }
    // The title is written to both the title view and the checkbox label, so it survives a switch
    // between text and checkbox modes.
    var title: String? = ""
        set(value) {
            field = value
            titleTextView.text = value
            checkBox.text = value
        }
    var description: String? = ""
        set(value) {
            field = value
            descriptionTextView.text = value
            // The description is hidden when the row is checkable or the value is null or empty,
            // so setting "" gives GONE.
            descriptionTextView.visibility = if (checkable || value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    var hint: String? = ""
        set(value) {
            field = value
            inputEditText.hint = value
        }
    // Editable rows return the typed input; otherwise the title is returned, and a null title
    // becomes "".
    val text: String
        get() = if (editable) {
            inputEditText.text.toString()
        } else {
            title ?: ""
        }

    private val checkBox: AppCompatCheckBox
    private val titleTextView: AppCompatTextView
    private val descriptionTextView: AppCompatTextView
    private val inputEditText: AppCompatEditText

    // Stays null unless iasTitleUnselectedAlpha was given, and while null, losing focus leaves the
    // title alpha untouched.
    private var unselectedAlphaTitle: Float? = null

    // In editable mode the input's text and hint turn to the contrast colour on focus and back to
    // white on blur; in the other modes the title and description are recoloured, and the
    // remembered unselected alpha is restored on blur.
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (editable && gainFocus) {
            inputEditText.setHintTextColor(contrastedTextColor)
            inputEditText.setTextColor(contrastedTextColor)
        } else if (editable) {
            inputEditText.setHintTextColor(ContextCompat.getColor(context, R.color.white))
            inputEditText.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            if (gainFocus) {
                titleTextView.setTextColor(contrastedTextColor)
                titleTextView.alpha = 1f
                descriptionTextView.setTextColor(contrastedTextColor)
            } else {
                titleTextView.setTextColor(defaultTextColor)
                unselectedAlphaTitle?.let {
                    titleTextView.alpha = it
                }
                descriptionTextView.setTextColor(defaultTextColor)
            }
        }
    }

    init {
        // A non-zero defStyle is used as the theme of the inflated layout, otherwise the default action style
        when {
            defStyle == 0 -> {
                val styledContext = ContextThemeWrapper(context, R.style.TvIasGate_Action)
                View.inflate(styledContext, R.layout.tv_ias_action_view, this)
            }
            else -> {
                val styledContext = ContextThemeWrapper(context, defStyle)
                View.inflate(styledContext, R.layout.tv_ias_action_view, this)
            }
        }
        // These lookups must follow the inflation and come before setupAttributes, because the
        // title, description and hint setters write to these views.
        checkBox = this.findViewById(R.id.checkbox)
        titleTextView = this.findViewById(R.id.title)
        descriptionTextView = this.findViewById(R.id.description)
        inputEditText = this.findViewById(R.id.input)

        // The row itself takes D-pad focus, which is what drives onFocusChanged.
        isFocusable = true
        background = ContextCompat.getDrawable(context, R.drawable.ias_action_bg)
        // The attribute setters may rebuild the children several times; the final setupChildViews
        // call also applies the default text mode when no mode attribute is present.
        setupAttributes(attributeSet)
        setupChildViews()
    }

    private fun setupAttributes(attributeSet: AttributeSet?) {
        // Zero defStyleAttr and defStyleRes mean only XML and theme values are read; recycle runs
        // in finally, even if a setter throws.
        val ta = context.theme.obtainStyledAttributes(attributeSet, R.styleable.TvIasActionView, 0, 0)
        try {
            if (ta.hasValue(R.styleable.TvIasActionView_iasTitle)) {
                title = ta.getString(R.styleable.TvIasActionView_iasTitle)
                // The size is only honoured when a title is also given.
                if (ta.hasValue(R.styleable.TvIasActionView_iasTitleTextSize)) {
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.TvIasActionView_iasTitleTextSize, 0).toFloat())
                }
            }
            // The alpha is applied at once and kept for onFocusChanged; the 1f default never
            // applies, because hasValue is checked first.
            if (ta.hasValue(R.styleable.TvIasActionView_iasTitleUnselectedAlpha)) {
                ta.getFloat(R.styleable.TvIasActionView_iasTitleUnselectedAlpha, 1f).also {
                    titleTextView.alpha = it
                    unselectedAlphaTitle = it
                }
            }
            if (ta.hasValue(R.styleable.TvIasActionView_iasDescription)) {
                description = ta.getString(R.styleable.TvIasActionView_iasDescription)
            }
            // The hint is read only for editable rows, and only after editable is set, so the
            // editable rebuild runs with the old hint before the hint setter updates the input.
            if (ta.hasValue(R.styleable.TvIasActionView_iasEditable)) {
                editable = ta.getBoolean(R.styleable.TvIasActionView_iasEditable, false)
                if (editable && ta.hasValue(R.styleable.TvIasActionView_iasHint)) {
                    hint = ta.getString(R.styleable.TvIasActionView_iasHint)
                }
            }
            // The checked attribute is applied only when the row was made checkable.
            if (ta.hasValue(R.styleable.TvIasActionView_iasCheckable)) {
                checkable = ta.getBoolean(R.styleable.TvIasActionView_iasCheckable, false)
                if (checkable && ta.hasValue(R.styleable.TvIasActionView_iasChecked)) {
                    isChecked = ta.getBoolean(R.styleable.TvIasActionView_iasChecked, false)
                }
            }
            // Applied after the mode, so the input view is already configured when its type
            // changes.
            if (ta.hasValue(R.styleable.TvIasActionView_iasInputType)) {
                actionInputType = ta.getInt(R.styleable.TvIasActionView_iasInputType, TEXT)
            }
        } finally {
            ta.recycle()
        }
    }

    // Picks the mode from the flags, shows only that mode's views and installs its click
    // behaviour.
    private fun setupChildViews() {
        if (editable && checkable) {
            throw IllegalStateException("${TvIasActionView::class.java.name} can't be editable and checkable at once")
        }
        when {
            editable -> {
                titleTextView.visibility = View.GONE
                checkBox.visibility = View.GONE
                descriptionTextView.visibility = View.GONE
                inputEditText.visibility = View.VISIBLE
                inputEditText.hint = hint
                inputEditText.setHintTextColor(ContextCompat.getColor(context, R.color.white))

                // The input's focus listener replaces any earlier one. On focus it shows the soft
                // keyboard by force and switches to the input background; on blur it hides the
                // keyboard using this view's window token and restores the default background.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if(hasFocus) {
                        inputEditText.setHintTextColor(ContextCompat.getColor(context, R.color.lb_search_bar_hint))
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                        background = ContextCompat.getDrawable(context, R.drawable.ias_action_input_bg)
                    } else {
                        inputEditText.setHintTextColor(ContextCompat.getColor(context, R.color.white))
                        imm.hideSoftInputFromWindow(windowToken, 0)
                        background = ContextCompat.getDrawable(context, R.drawable.ias_action_bg)
                    }
                }

                // A click on the row moves focus into the input, which triggers the listener
                // above.
                setOnClickListener {
                    inputEditText.requestFocus()
                }

            }
            checkable -> {
                checkBox.text = title
                checkBox.visibility = View.VISIBLE
                titleTextView.visibility = View.GONE
                descriptionTextView.visibility = View.GONE
                inputEditText.visibility = View.GONE
                // A click on the row toggles the child checkbox, which holds the checked state.
                setOnClickListener { toggle() }
            }
            else -> {
                checkBox.visibility = View.GONE
                titleTextView.text = title
                titleTextView.visibility = View.VISIBLE
                if (description.isNullOrEmpty()) {
                    descriptionTextView.visibility = View.GONE
                } else {
                    descriptionTextView.text = description
                    descriptionTextView.visibility = View.VISIBLE
                }
                inputEditText.visibility = View.GONE
            }
        }
    }

    // Editable rows keep their own colours. An enabled row gets the contrast or default colour
    // depending on current focus, and a disabled row gets light grey.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (editable) return
        if (enabled) {
            titleTextView.setTextColor(if(isFocused) contrastedTextColor else defaultTextColor)
        } else {
            titleTextView.setTextColor(ContextCompat.getColor(context, R.color.light_grey_text))
        }
    }

    // Reads the checkbox whatever the mode, so a non-checkable row still reports that checkbox's
    // state.
    override fun isChecked(): Boolean {
        return checkBox.isChecked
    }

    override fun toggle() {
        checkBox.isChecked = !checkBox.isChecked
    }

    override fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }
}
