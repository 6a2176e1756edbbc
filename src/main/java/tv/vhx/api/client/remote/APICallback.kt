package tv.vhx.api.client.remote

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adapts a Retrofit callback into a single RemoteAPIResult passed to block. Failures without a
 * response leave response null, so isNetworkError() is true.
 */
fun <T> Call<T?>.enqueue(block: (RemoteAPIResult<T>) -> Unit) {
    this.enqueue(object : Callback<T?> {
        override fun onFailure(call: Call<T?>?, t: Throwable?) {
            block(RemoteAPIResult.Failure(call?.request()))
        }

        override fun onResponse(call: Call<T?>?, response: Response<T?>?) {
            val result = if (response?.isSuccessful == true) {
                val body = response.body()
                // A 2xx status with a null body still goes to the failure branch, so Success.value
                // is never null.
                if (body == null) {
                    // A successful response without a body is treated as a failure
                    RemoteAPIResult.Failure<T>(call?.request(), response.raw(), response.errorBody())
                } else {
                    // The response is successful, let's build a success
                    RemoteAPIResult.Success<T>(body, call?.request(), response.raw())
                }
            } else {
                // The response is not successful, let's build a failure
                RemoteAPIResult.Failure<T>(call?.request(), response?.raw(), response?.errorBody())
            }

            block(result)
        }
    })
}
