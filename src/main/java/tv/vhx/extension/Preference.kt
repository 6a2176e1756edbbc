package tv.vhx.extension

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Property delegate that reads and writes a value of type [T] in a [SharedPreferences] file.
 * @param context: any context; only its application context is kept
 * @property preferenceFile: the [SharedPreferences] file to access
 * @property propertyKey: the key that is removed when a null value is set
 * @property isValueAcceptable: an optional check on a new value; values it rejects are not stored
 * @property get: a lambda that reads the value of type [T] from the [SharedPreferences] file
 * @property set: a lambda that writes the value of type [T] through a [SharedPreferences.Editor]
 */

class Preference<T>(
    context: Context,
    private val preferenceFile: String,
    private val propertyKey: String,
    private val isValueAcceptable: ((T) -> Boolean)? = null,
    private val get: SharedPreferences.() -> T,
    private val set: SharedPreferences.Editor.(T) -> Unit
) {
    //Keep the application context rather than the caller's context
    private val applicationContext = context.applicationContext

    /**
     * The file is looked up again on every read and write instead of being held in a field.
     */
    private fun getPreferences(): SharedPreferences {
        return applicationContext.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
    }

    /**
     * The get lambda must cope with propertyKey being absent, since setting null removes it.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getPreferences().get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // A non-null value that isValueAcceptable rejects returns before any editor is made, so
        // the stored value is unchanged. A null value skips the check.
        if (value != null && isValueAcceptable != null && !isValueAcceptable.invoke(value)) {
            return
        }

        val editor = getPreferences().edit()

        if (value == null) {
            editor.remove(propertyKey)
        } else if (isValueAcceptable == null || isValueAcceptable.invoke(value)) {
            editor.set(value)
        }

        // apply() updates memory at once and writes to disk in the background.
        editor.apply()
    }
}

/**
 * A Boolean kept under [key]; null when nothing is stored.
 */
fun BooleanPreference(context: Context, preferenceFile: String, key: String) = Preference<Boolean?>(
    context, preferenceFile, key,
    get = { if (contains(key)) getBoolean(key, false) else null },
    set = { putBoolean(key, it ?: false) }
)

/**
 * An Int kept under [key]; null when nothing is stored. Values that [isValueAcceptable] rejects are not stored.
 */
fun IntPreference(context: Context, preferenceFile: String, key: String, isValueAcceptable: ((Int) -> Boolean)? = null) = Preference<Int?>(
    context, preferenceFile, key,
    isValueAcceptable?.let { check -> { value: Int? -> value == null || check(value) } },
    get = { if (contains(key)) getInt(key, 0) else null },
    set = { putInt(key, it ?: 0) }
)
