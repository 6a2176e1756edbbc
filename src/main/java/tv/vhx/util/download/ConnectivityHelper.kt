/*
 * Sorts the active network into three connection types and offers a yes/no network check built on
 * that result. A connected network counts as WIFI_OR_NOT_METERED if it is Wi-Fi or unmetered; any
 * other connected network is CELLULAR_OR_METERED.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import tv.vhx.VHXApplication

internal fun ConnectivityManager.getCurrentConnectionType(): ConnectionType {
    val activeNetworkInfo = this.activeNetworkInfo
    return if (activeNetworkInfo?.isConnected == true) {
        if (isUsingWifi() || !isActiveNetworkMetered) ConnectionType.WIFI_OR_NOT_METERED
        else ConnectionType.CELLULAR_OR_METERED
    } else {
        ConnectionType.NO_CONNECTION
    }
}

@Suppress("DEPRECATION")
private fun ConnectivityManager.isUsingWifi(): Boolean {
    // The legacy network type is checked first. On API 23 and later, the transport of
    // activeNetwork is also checked, and null capabilities count as not Wi-Fi.
    if (activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI) return true
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
    return getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}

enum class ConnectionType { WIFI_OR_NOT_METERED, CELLULAR_OR_METERED, NO_CONNECTION }

object ConnectivityHelper {

    /**
     * Gets the connectivity service again on each read, so the answer reflects the moment of the
     * call.
     */
    val hasNetworkAccess: Boolean
        get() = (VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .getCurrentConnectionType() != ConnectionType.NO_CONNECTION
}
