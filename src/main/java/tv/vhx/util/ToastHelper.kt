/*
 * Shows short toasts from a string resource or from text; a null context shows nothing, so callers
 * need no null check.
 */
package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    @JvmStatic
    fun showToast(context: Context?, @StringRes messageRes: Int) {
        context?.let { Toast.makeText(it, messageRes, Toast.LENGTH_SHORT).show() }
    }

    @JvmStatic
    fun showToast(context: Context?, message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
