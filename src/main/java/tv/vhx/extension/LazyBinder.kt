/*
 * A property delegate that finds a view by id on first read and caches it. A failed lookup stays
 * null and is retried on the next read.
 */
package tv.vhx.extension

import android.view.View
import kotlin.reflect.KProperty

class LazyBinder<T: View> (
        val findViewById: (Int) -> View?,
        val resId: Int
) {

    var view: T? = null
        get() {
            synchronized(this) {
                if (field == null) {
                    field = findViewById(resId) as? T
                }
                return field
            }
        }

    operator fun getValue(thisRef: Any?, property: KProperty<*>) = view
}
