/*
 * Wraps a failed call's request, error body and raw response, and offers a message, the URL with a
 * fallback, debug logging and Gson decoding of the error body.
 */
package tv.vhx.api.legacy.retrofit

import android.util.Log
import com.google.gson.Gson
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.extension.valueOrEmpty

class RetrofitError (val request: Request?, private val body: ResponseBody? = null, val response: Response? = null) {

    fun getMessage(): String {
        return "${request?.toString().valueOrEmpty}\n${response?.toString()}"
    }

    fun getUrl(): String {
        return request?.url()?.toString() ?: "no url"
    }

    fun printStackTrace() {
        Log.d("LegacyRetrofitError", getMessage())
    }

    fun <T> bodyAs(mClass: Class<T>): T? {
        // Null when no error body was captured, as with transport failures.
        return body?.let { Gson().fromJson(it.string(), mClass) }
    }
}
