package tv.vhx.api.analytics

import android.provider.Settings

import tv.vhx.VHXApplication

/**
 * Retrieves the unique ID for the device
 */
internal object DeviceIdProvider: () -> String {
    /**
     * Reads ANDROID_ID on every call and needs VHXApplication.context to be available.
     */
    override fun invoke(): String = Settings.Secure.getString(
        VHXApplication.context.contentResolver,
        Settings.Secure.ANDROID_ID
    )
}
