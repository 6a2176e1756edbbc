/*
 * Builds a new OkHttpClient on every read of client, passing the builder through
 * EnableTls12.onPreApi22 and rethrowing any failure as RuntimeException.
 */
package tv.vhx.util.imaging

import com.vimeo.player.vhx.tls.EnableTls12
import okhttp3.OkHttpClient

object Tls12OkHttpClient {

    val client: OkHttpClient
        get() {
            try {
                val builder = OkHttpClient.Builder()
                EnableTls12.onPreApi22(builder)
                return builder.build()

            } catch (exc: Exception) {
                throw RuntimeException(exc)
            }

        }
}
