/*
 * Creates the dialog with its message in the arguments, kept as a CharSequence so its spans
 * survive. It then builds a frameless view that shows the message, with focus on OK. show adds the
 * dialog under its class name as the tag.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * A message (styled text kept) with an OK button that closes it.
 */
class TvMessageDialog : DialogFragment() {

    companion object {
        private const val MESSAGE = "TvMessageDialog.message"

        /**
         * Because the message lives in the arguments, a dialog rebuilt by the system shows it
         * again.
         */
        fun newInstance(message: CharSequence) = TvMessageDialog().apply { arguments = bundleOf(MESSAGE to message) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.TvItemDetailDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tv_message_dialog, container, false).apply {
            findViewById<TextView>(R.id.tv_message_text).text = requireArguments().getCharSequence(MESSAGE)
            findViewById<Button>(R.id.tv_message_ok).apply {
                setOnClickListener { dismiss() }
                // Focus starts on OK, so the first confirm press closes the dialog.
                requestFocus()
            }
        }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TvMessageDialog::class.java.name)
}
