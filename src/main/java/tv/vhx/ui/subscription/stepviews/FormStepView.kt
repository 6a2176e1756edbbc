package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Device

/**
 * An e-mail and password form. The submit button (or Done on the password) hands both to [onSubmit]
 * once the fields' validators accept them. On TV, whose Leanback theme can't hold the phone's
 * TextInputLayout, the fields and buttons are the gate's own rows (TvIasActionView), and a field's error
 * shows on the step's error line.
 */
class FormStepView(context: Context) : AbstractStepView(context, if (Device.type == Device.Type.TV) R.layout.step_form_tv else R.layout.step_form) {
    val messageTextView: TextView = findViewById(R.id.step_message_text)
    val emailField = Field(R.id.email_field)
    val passwordField = Field(R.id.password_field)
    private val submitButton: View = findViewById(R.id.submit_button)
    val forgotPasswordButton: View = findViewById(R.id.forgot_password_button)

    var onSubmit: ((email: String, password: String) -> Unit)? = null

    init {
        emailField.textValidator = { Patterns.EMAIL_ADDRESS.matcher(it.orEmpty().trim()).matches() }
        (findViewById<View>(R.id.password_field) as? LineEditText)?.onEditingDoneAction = { _, _ -> submit() }
        submitButton.setOnClickListener { submit() }
    }

    fun setSubmitText(@StringRes text: Int) {
        (submitButton as? TextView)?.setText(text)
        (submitButton as? TvIasActionView)?.title = context.getString(text)
    }

    private fun submit() {
        // Both fields are validated, so each shows its own error (on TV's one error line, the e-mail's first)
        if (passwordField.validate() and emailField.validate()) {
            onSubmit?.invoke(emailField.text.orEmpty().trim(), passwordField.text.orEmpty())
        }
    }

    /** A field of the form: the phone's LineEditText, or a TV's editable row, validated alike. */
    inner class Field(id: Int) {
        private val line = findViewById<View>(id) as? LineEditText
        private val input: EditText = line?.editText ?: findViewById<View>(id).findViewById(R.id.input)

        var text: String?
            get() = input.text?.toString()
            set(value) = input.setText(value)

        var textValidator: ((text: String?) -> Boolean)? = null
            set(value) {
                field = value
                line?.textValidator = value
            }

        var errorMessage: String? = line?.errorMessage ?: context.getString(R.string.general_invalid_text_field_input_error, input.hint)
            set(value) {
                field = value
                line?.errorMessage = value
            }

        fun validate(): Boolean = line?.validate() ?: (textValidator?.invoke(text) ?: true).also { if (!it) showError(errorMessage) }
    }
}
