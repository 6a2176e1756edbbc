/*
 * Turns Retrofit's Callback into a success/failure pair: 2xx responses pass their body and raw
 * OkHttp response to success, and anything else becomes a RetrofitError for failure.
 */
package tv.vhx.api.legacy.retrofit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class LegacyCallback<T> : Callback<T> {

    override fun onResponse(call: Call<T>?, response: Response<T>?) {
        if (response?.isSuccessful == true) {
            success(response.body(), response.raw())
        } else {
            failure(RetrofitError(
                request = call?.request(),
                body = response?.errorBody(),
                response = response?.raw()
            ))
        }
    }

    override fun onFailure(call: Call<T>?, t: Throwable?) {
        // Only the request is kept, so with no response the error counts as a network error.
        failure(RetrofitError(call?.request()))
    }

    abstract fun failure(error: RetrofitError)

    abstract fun success(result: T?, response: okhttp3.Response)
}
