/*
 * Docks a dialog above the keyboard that mirrors an inline EditText. `setupFor` ties the inline
 * field's focus to `show`. On show, the inline text and hint are copied into the dialog's own
 * input. Each edit in the dialog is copied back to the inline input, and closing the dialog clears
 * the inline input's focus.
 */
package tv.vhx.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.core.widget.doAfterTextChanged
import tv.vhx.R

/**
 * A dialog docked above the keyboard that edits the text of an inline EditText: a left view, its
 * own input and a right view. Focusing the inline input opens it; what is typed goes on to the inline
 * input at once.
 */
class FocusedEditTextDialog private constructor(private val source: EditText, @LayoutRes leftLayout: Int, @LayoutRes rightLayout: Int) {

    companion object {
        fun setupFor(editText: EditText, @LayoutRes leftLayout: Int, @LayoutRes rightLayout: Int): FocusedEditTextDialog =
            FocusedEditTextDialog(editText, leftLayout, rightLayout).also { dialog ->
                editText.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) dialog.show() }
            }
    }

    private val dialog = Dialog(source.context, R.style.Dialog)
    private val inflater = LayoutInflater.from(source.context)
    /**
     * Holds the left view, the input and the right view in one horizontal row.
     */
    private val row = LinearLayout(source.context).apply { gravity = Gravity.CENTER_VERTICAL }

    val leftView: View? = inflater.inflate(leftLayout, row, false)
    val editText: EditText? = EditText(source.context)
    val rightView: View? = inflater.inflate(rightLayout, row, false)

    init {
        row.addView(leftView)
        // Width 0 with weight 1 gives the input all the space the side views leave.
        row.addView(editText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(rightView)
        dialog.setContentView(row)
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Asks for the keyboard to be shown when the dialog opens.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        // Equal text is skipped. For example, the copy made on show fires this callback with the
        // inline text unchanged, and nothing is written back.
        editText?.doAfterTextChanged { if (it.toString() != source.text.toString()) source.setText(it) }
        // Focus is cleared so that focusing the inline input again fires the listener and reopens
        // the dialog.
        dialog.setOnDismissListener { source.clearFocus() }
        // Installs the copy-on-show steps even if no caller ever sets a listener.
        setOnShowListener {}
    }

    fun setOnShowListener(listener: (DialogInterface) -> Unit) {
        // A new call replaces any earlier listener. The copy steps always run before the caller's
        // listener.
        dialog.setOnShowListener {
            editText?.hint = source.hint
            editText?.setText(source.text)
            // Puts the cursor at the end of the copied text.
            editText?.setSelection(editText.length())
            editText?.requestFocus()
            listener(it)
        }
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
