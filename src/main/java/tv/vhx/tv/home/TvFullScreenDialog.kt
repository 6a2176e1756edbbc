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
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * A full-screen message for the TV screens: a title and a button that closes it. The setters return the
 * dialog, so callers chain them before [show].
 */
class TvFullScreenDialog : DialogFragment() {

    @StringRes private var titleRes = 0
    @StringRes private var cancelRes = 0
    private var onDismiss: (DialogInterface) -> Unit = {}

    init {
        setStyle(STYLE_NO_FRAME, R.style.FullscreenDialog)
    }

    fun setTitle(@StringRes title: Int) = apply { titleRes = title }

    fun setupCancelButton(@StringRes text: Int) = apply { cancelRes = text }

    fun setOnDismissListener(listener: (DialogInterface) -> Unit) = apply { onDismiss = listener }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TvFullScreenDialog::class.java.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_tv_full_screen, container, false).apply {
            findViewById<TextView>(R.id.tv_dialog_title).setText(titleRes)
            findViewById<Button>(R.id.tv_dialog_cancel).apply {
                setText(cancelRes)
                setOnClickListener { dismiss() }
                requestFocus()
            }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke(dialog)
    }
}
