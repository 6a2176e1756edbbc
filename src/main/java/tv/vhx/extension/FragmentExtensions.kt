/*
 * Fragment helpers for lazy view binding, picture-in-picture checks, starting a postponed
 * transition, and showing or removing a TvErrorFragment. The error helpers use
 * childFragmentManager unless another manager is passed, and the two helpers should be given the
 * same manager.
 */
package tv.vhx.extension

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.tv.TvErrorFragment

/**
 * Before the view exists the lookup yields null, and LazyBinder retries on the next read.
 */
fun <T : View> Fragment.lazyBind(@IdRes resourceId: Int) = LazyBinder<T>({ view?.findViewById<View?>(it) }, resourceId)

/**
 * Picture-in-picture exists only from Android O, so older devices and detached fragments report
 * false.
 */
fun Fragment.isInPictureInPictureMode(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    activity?.isInPictureInPictureMode ?: false else false

fun <T: View> Fragment.scheduleStartPostponedTransition(sharedElement: T) {
    sharedElement.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself first, so the transition starts only on the
                    // first pre-draw.
                    sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
                    startPostponedEnterTransition()
                    return true
                }
            })
}

fun Fragment.showErrorFragment(
        @IdRes container: Int,
        fragmentManager: FragmentManager? = null,
        customizationBlock: (TvErrorFragment.()-> Unit) = {},
        retryAction: () -> Unit = {}
){
    (fragmentManager ?: childFragmentManager).let { fm ->
        var errorFragment = fm.fragments.firstOrNull {
            it is TvErrorFragment
        } as? TvErrorFragment

        // An existing error fragment is reused with its loading stopped and its retry action
        // swapped, and customizationBlock is applied only to a new instance.
        if(errorFragment != null) {
            errorFragment.stopLoading()
            errorFragment.setRetryAction(retryAction)
        } else {
            errorFragment = TvErrorFragment.newInstance (retryAction).apply(customizationBlock)
        }
        fm.beginTransaction().replace(container, errorFragment).commit()
    }
}

fun Fragment.removeErrorFragment(
        replacement: Fragment? = this,
        fragmentManager: FragmentManager? = null
){
    (fragmentManager ?: childFragmentManager).let { fm ->
        val errorFragment = fm.fragments.lastOrNull {
            it is TvErrorFragment
        } as? TvErrorFragment
        errorFragment?.stopLoading()

        if(errorFragment != null && errorFragment.isAdded && errorFragment.isVisible) {
            fm.beginTransaction().apply{
                replacement?.let {
                    // The replacement goes into the error view's parent container, or id 0 if that
                    // view has no ViewGroup parent, and a null replacement just removes the error
                    // fragment.
                    if(replace((errorFragment.view?.parent as? ViewGroup)?.id ?: 0, replacement) == null){
                        remove(errorFragment)
                    }
                } ?: remove(errorFragment)
                commit()
            }
        }
    }

}
