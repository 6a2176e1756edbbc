package tv.vhx.util

import android.os.Build

/**
 * Names of the device and its OS for the User-Agent header.
 */
object DeviceHelper {

    fun getDeviceName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL else "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getDeviceOS(): String = "Android ${Build.VERSION.RELEASE}"
}
