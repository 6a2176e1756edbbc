/*
 * Holds a flat description of a failed request, built from a RetrofitError by the companion
 * factory.
 */
package tv.vhx.api.legacy

import tv.vhx.api.legacy.retrofit.RetrofitError

data class ListReceiverError(val url: String? = null,
                             val isNetworkError: Boolean = false,
                             val message: String? = null) {

    companion object {
        fun fromRetrofitError(retrofitError: RetrofitError): ListReceiverError {
            return ListReceiverError(
                    url = retrofitError.getUrl(),
                    isNetworkError = retrofitError.response == null,
                    message = retrofitError.getMessage()
            )
        }
    }
}
