/*
 * A RelativeLayout wrapping a TextInputLayout and its EditText, adding validation with an error
 * message and callbacks for text changes and editor actions. initViews inflates the layout, hooks
 * the text watcher and editor-action listener onto the EditText and, when an AttributeSet is
 * present, copies the input type, IME options and label into the inner views. validate runs
 * textValidator and shows or clears errorMessage. It runs on every text change while
 * validateWhileEditing is true, and on Enter, Done or Next.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import tv.vhx.R

/**
 * Custom view that wraps an Edit Text using TextInputLayout and Line EditText styling
 *
 */
class LineEditText : RelativeLayout {

    var textInputLayout: TextInputLayout? = null
    /**
     * Taken from the TextInputLayout's child, so it stays null if line_text_input holds no
     * EditText; every use is null-safe.
     */
    var editText: EditText? = null

    /**
     * Only filled when an AttributeSet is passed; with the context-only constructor it stays null,
     * so a failed validation shows no error text.
     */
    var errorMessage: String? = null
    var validateWhileEditing = true
    var onEditingDoneAction: ((text: String?, view: LineEditText) -> Unit)? = null
    var onTextChangedAction: ((text: String?) -> Unit)? = null
    var textValidator: ((text: String?) -> Boolean)? = null

    /**
     * Setting text fires the text watcher, so it also calls onTextChangedAction and, while
     * validateWhileEditing is true, validate.
     */
    var text: String?
        get() = editText?.text?.toString()
        set(value) { editText?.setText(value) }

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initViews(attrs)
    }

    // region Init

    private fun initViews(attrs: AttributeSet? = null) {
        View.inflate(context, R.layout.line_edit_text_layout, this)

        textInputLayout = findViewById(R.id.line_text_input)
        editText = textInputLayout?.editText

        editText?.setOnEditorActionListener(onEditorActionListener)
        editText?.addTextChangedListener(textWatcher)

        attrs?.let {
            val typeArray = context.obtainStyledAttributes(attrs, R.styleable.LineEditText, 0, 0)

            // Input Type
            val inputType = typeArray.getInt(R.styleable.LineEditText_android_inputType, 0)
            // 0 is the fallback for a missing attribute, in which case the layout's own input type
            // is kept; the same rule applies to imeOptions below.
            if (inputType != 0) {
                editText?.inputType = inputType
            }

            // Action Type
            val imeOptionsType = typeArray.getInt(R.styleable.LineEditText_android_imeOptions, 0)
            if (imeOptionsType != 0) {
                editText?.imeOptions = imeOptionsType
            }

            // Hint
            val label = typeArray.getString(R.styleable.LineEditText_label)
            textInputLayout?.hint = label

            // Error Message based on the label
            errorMessage = context.getString(R.string.general_invalid_text_field_input_error, label)

            typeArray.recycle()
        }
    }

    // endregion

    // region Validation

    fun validate(value: String? = text) : Boolean {
        // No validator counts as valid. If the validator rejects the text and errorMessage is set,
        // the error is shown and enabled; with errorMessage null the method still returns false
        // but error display is turned off.
        val isValid = textValidator?.invoke(value) ?: true

        textInputLayout?.error = if (isValid) null else errorMessage
        textInputLayout?.isErrorEnabled = !textInputLayout?.error.isNullOrBlank()

        return isValid
    }

    // endregion

    // region Text Changed Listener

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (validateWhileEditing) {
                validate()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Receives the new text on each change, before afterTextChanged runs validation.
            onTextChangedAction?.invoke(s?.toString())
        }
    }

    // endregion

    // region Per Cell Actions

    private val onEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            var handled = false
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val isValid = validate()

                // The text is read only when a callback exists, and the callback runs whether or
                // not validation passed.
                val text = if (onEditingDoneAction != null) v?.text?.toString() else null
                onEditingDoneAction?.invoke(text, this@LineEditText)

                // Example: Next with valid input moves focus and returns true; invalid input or
                // Done returns true without moving focus; the Enter key with any other action id
                // and valid input returns false.
                if (isValid && actionId != EditorInfo.IME_ACTION_DONE) {                                    // Allow submit logic if the value is done editing (Done)

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {                                                           // Keep submitting, continue to next text field

                        // Uses this wrapper's nextFocusForwardId, searched from the root view; if
                        // no view matches, false is returned so the system handles the action.
                        val nextView = rootView.findViewById<View>(nextFocusForwardId)
                        if (nextView != null) {
                            nextView.requestFocus()
                        } else {
                            return handled
                        }
                    } else {                                                                            // Not handled when the action is neither Done nor Next
                        return handled
                    }
                }
                handled = true
            }

            return handled
        }
    }

    // endregion
}
