/*
 * Stores the background audio switch's new state, the negation of isChecked, which still shows the
 * old value when this runs.
 */
package tv.vhx.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.VHXApplication

object BackgroundAudioListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        VHXApplication.getPreferences().backgroundAudio = !(preference as SwitchPreferenceCompat).isChecked
        return true
    }
}
