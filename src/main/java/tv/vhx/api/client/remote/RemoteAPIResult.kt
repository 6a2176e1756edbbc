/*
 * Wraps the outcome of a remote call together with its request and raw OkHttp response. Success
 * holds the parsed value, and Failure keeps the error body so it can be parsed on demand.
 */
package tv.vhx.api.client.remote

import com.google.gson.Gson
import java.io.IOException
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

sealed class RemoteAPIResult<T>(val request: Request?, val response: Response? = null) {
    class Success<T>(val value: T, request: Request?, response: Response?) : RemoteAPIResult<T>(request, response)
    class Failure<T>(request: Request?, response: Response? = null, private val responseBody: ResponseBody? = null) : RemoteAPIResult<T>(request, response) {

        fun isNetworkError(): Boolean {
            return response == null
        }

        @Throws(IOException::class)
        fun <T> bodyAs(mClass: Class<T>): T? {
            // ResponseBody.string() reads the one-shot body stream, so a second call on the same
            // Failure cannot parse it again.
            return if (responseBody != null) Gson().fromJson(responseBody.string(), mClass) else null
        }
    }
}
