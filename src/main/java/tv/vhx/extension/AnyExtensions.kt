/*
 * General helpers that unwrap a Context to its Activity, cast system services, post dialogs unless
 * the activity is finishing, convert nulls and Booleans, and run blocks on the main thread.
 */
package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/**
 * This walks base contexts down the ContextWrapper chain and returns null if the chain ends
 * without reaching an Activity.
 */
fun Context.getAsActivity(): Activity? = when(this) {
    is Activity -> this
    is ContextWrapper -> this.baseContext.getAsActivity()
    else -> null
}

inline fun <reified T> Context.systemService(serviceName: String) = getSystemService(serviceName) as T

/**
 * A null receiver or a finishing Activity skips the dialog and logs an exception instead, while a
 * context that is not an Activity always gets one. Showing is posted to the UI handler, so the
 * dialog appears later.
 */
fun Context?.showDialogIfNotFinishing(styleRes: Int? = null, buildBlock: (AlertDialog.Builder) -> Unit) = this.takeUnless {
    it is Activity && it.isFinishing
}?.let {
    AlertDialog.Builder(it, styleRes ?: R.style.ThemedDialog)
        .also(buildBlock)
        .let { builder ->
            VHXApplication.uiHandler.post { builder.show() }
        }
} ?: AnalyticsClient.logException(Exception("Aborting Dialog creation. Activity is finishing."))

fun Long?.orZero() = this ?: 0L

fun Disposable.addToContainer(compositeDisposable: CompositeDisposable?) {
    compositeDisposable?.add(this)
}

fun debugLog(from: Any, message: String, error: Throwable? = null) {
}

fun infoLog(from: Any, message: String, error: Throwable? = null) {
}

@JvmName("thisDebugLog")
fun Any.debugLog(message: String, error: Throwable? = null) = debugLog(this, message, error)

@JvmName("thisInfoLog")
fun Any.infoLog(message: String, error: Throwable? = null) = infoLog(this, message, error)

fun Boolean.asInt(): Int = if (this) 1 else 0

fun forceMainThread(block: () -> Unit){
    val myLooper = Looper.getMainLooper()
    // The block runs inline when the caller is already on the main looper's thread, and otherwise
    // it is posted to the UI handler.
    if(myLooper.thread == Thread.currentThread()) block() else VHXApplication.uiHandler.post(block)
}
