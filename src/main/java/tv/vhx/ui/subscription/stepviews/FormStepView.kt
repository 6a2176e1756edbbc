package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.Patterns
import android.widget.Button
import android.widget.TextView
import tv.vhx.R
import tv.vhx.ui.subscription.utils.LineEditText

/**
 * An e-mail and password form. The submit button (or Done on the password) hands both to [onSubmit]
 * once the fields' validators accept them.
 */
class FormStepView(context: Context) : AbstractStepView(context, R.layout.step_form) {
    val messageTextView: TextView = findViewById(R.id.step_message_text)
    val emailField: LineEditText = findViewById(R.id.email_field)
    val passwordField: LineEditText = findViewById(R.id.password_field)
    val submitButton: Button = findViewById(R.id.submit_button)
    val forgotPasswordButton: TextView = findViewById(R.id.forgot_password_button)

    var onSubmit: ((email: String, password: String) -> Unit)? = null

    init {
        emailField.textValidator = { Patterns.EMAIL_ADDRESS.matcher(it.orEmpty().trim()).matches() }
        passwordField.onEditingDoneAction = { _, _ -> submit() }
        submitButton.setOnClickListener { submit() }
    }

    private fun submit() {
        // Both fields are validated, so each shows its own error
        if (emailField.validate() and passwordField.validate()) {
            onSubmit?.invoke(emailField.text.orEmpty().trim(), passwordField.text.orEmpty())
        }
    }
}
