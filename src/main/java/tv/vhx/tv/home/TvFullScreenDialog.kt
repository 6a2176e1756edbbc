/*
 * Collects its texts and buttons through setters before it is shown, and reads them only in
 * onCreateView when it builds the view. A button appears only once it has a text resource, and a
 * click on it dismisses the dialog and then runs its action. The dismiss listener runs from
 * onDismiss on every dismissal, except one caused by a button that has its own action. When a
 * screen is given, it is reported to analytics on each resume.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen

/**
 * A full-screen message for the TV screens: a header, a title and up to two buttons, each of which closes
 * it after its action. The setters return the dialog, so callers chain them before [show].
 */
class TvFullScreenDialog : DialogFragment() {

    companion object {
        /**
         * These values are passed to the target fragment's onActivityResult, which has to test for
         * them.
         */
        private const val SIGN_OUT_REQUEST_CODE = 100
        private const val SIGN_OUT_CONFIRMED = 1

        /**
         * The first argument becomes the header and the second becomes the title text.
         */
        fun newInstance(title: String, message: String, screen: Screen? = null) = TvFullScreenDialog().apply {
            header = title
            this.title = message
            this.screen = screen
        }

        /** Asks to sign out; a yes reaches [target] as onActivityResult(100, 1). */
        fun newInstanceForSignOut(target: Fragment) = TvFullScreenDialog().apply {
            header = VHXApplication.getString(R.string.settings_option_sign_out_text)
            title = VHXApplication.getString(R.string.settings_sign_out_dialog_message_tv_text)
            // The confirm action calls the target directly. Cancel has no action, so it only
            // closes the dialog, and the dismiss listener still runs.
            setupConfirmButton(R.string.settings_option_sign_out_text) {
                target.onActivityResult(SIGN_OUT_REQUEST_CODE, SIGN_OUT_CONFIRMED, null)
            }
            setupCancelButton(R.string.general_cancel_button)
        }
    }

    var header: String = ""
    var title: String = ""
    private var screen: Screen? = null
    /**
     * 0 means no button; setupButton then leaves that button as the layout defines it.
     */
    @StringRes private var confirmRes = 0
    @StringRes private var cancelRes = 0
    private var onConfirm: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onDismiss: (DialogInterface) -> Unit = {}

    init {
        // The style is set at construction, so it is in place before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.FullscreenDialog)
    }

    fun setTitle(@StringRes title: Int) = apply { this.title = VHXApplication.getString(title) }

    fun setupConfirmButton(@StringRes text: Int, action: (() -> Unit)? = null) = apply {
        confirmRes = text
        onConfirm = action
    }

    fun setupCancelButton(@StringRes text: Int, action: (() -> Unit)? = null) = apply {
        cancelRes = text
        onCancel = action
    }

    fun setOnDismissListener(listener: (DialogInterface) -> Unit) = apply { onDismiss = listener }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TvFullScreenDialog::class.java.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_tv_full_screen, container, false).apply {
            findViewById<TextView>(R.id.tv_dialog_header).apply {
                text = header
                // An empty header takes no space.
                visibility = if (header.isEmpty()) View.GONE else View.VISIBLE
            }
            findViewById<TextView>(R.id.tv_dialog_title).text = title
            // Cancel is set up before confirm, and each call requests focus, so when both buttons
            // are shown, confirm ends up focused.
            setupButton(findViewById(R.id.tv_dialog_cancel), cancelRes, onCancel)
            setupButton(findViewById(R.id.tv_dialog_confirm), confirmRes, onConfirm)
        }

    private fun setupButton(button: Button, @StringRes text: Int, action: (() -> Unit)?) {
        if (text == 0) return
        button.visibility = View.VISIBLE
        button.setText(text)
        button.setOnClickListener {
            // A button's own action stands for the dismiss listener, so the two never both run
            if (action != null) onDismiss = {}
            // The action runs after the dialog has been asked to close.
            dismiss()
            action?.invoke()
        }
        button.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // The screen event is sent again each time the dialog returns to the front.
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke(dialog)
    }
}
