/*
 * Stores the autoplay switch's new state: during the change callback isChecked still shows the old
 * state, so the negation is saved.
 */
package tv.vhx.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.VHXApplication

object AutoplayListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val isChecked = (preference as SwitchPreferenceCompat).isChecked
        VHXApplication.getPreferences().autoplay = !isChecked
        return true
    }
}
