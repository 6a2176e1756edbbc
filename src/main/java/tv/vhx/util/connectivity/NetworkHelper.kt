/*
 * Reports whether the active network is connected; no connectivity service or no active network
 * gives false.
 */
package tv.vhx.util.connectivity

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
