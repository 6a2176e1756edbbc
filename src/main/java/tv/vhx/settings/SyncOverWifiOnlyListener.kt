/*
 * Stores the new Wi-Fi-only sync state, negated because isChecked still shows the old value. It
 * then notifies DLManager so downloads react to the changed setting.
 */
package tv.vhx.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.VHXApplication
import tv.vhx.util.download.manager.DLManager

object SyncOverWifiOnlyListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val isChecked = (preference as SwitchPreferenceCompat).isChecked
        VHXApplication.getPreferences().syncOverWifiOnly = !isChecked
        DLManager.notifyConnectionOrSettingsChanged()
        return true
    }
}
