/*
 * Sends the app's subscription, customer-lookup and authentication requests through RestClient.
 * Some methods return Rx Singles straight from the API services. The rest enqueue legacy calls,
 * and a CallbackWrapper turns each outcome into a RequestResult of success, HTTP failure or
 * network error, carrying the response headers as a map. Request models are serialized to JSON and
 * sent as UTF-8 bodies. Emails are lowercased and percent-encoded before legacy lookups, and
 * purchase-related calls first stamp the product URI for productId onto the request.
 */
package tv.vhx.api.subscription

import android.content.Context
import io.reactivex.Single
import java.nio.charset.Charset
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import tv.vhx.api.BrandedLogin
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.Customer
import tv.vhx.api.models.User
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.branded.BrandedManager

class SubscriptionClient(val context: Context, val productId: Long) {

    /**
     * Checks the subscription status of the current user.
     * @return A rxjava Single instance that will return a User instance.
     */
    fun checkSubscriptionStatus(): Single<User> {
        return RestClient.apiServices().fetchUserDetails()
    }

    /**
     * Encodes the email before the legacy lookup; a null email stays null after encode.
     */
    fun checkSubscriptionStatus(email: String?, callback: (RequestResult<Customer>) -> Unit) {
        val customerEmail = email.encode()

        RestClient.getLegacyPublicApiServices().checkCustomerStatus(customerEmail).enqueue(CallbackWrapper(callback))
    }

    /**
     * Checks the subscription status of the Customer associated
     * with the provided email.
     * @param email The customer email.
     * @return A rxjava Single instance that will return a Customer instance.
     */
    fun checkSubscriptionStatus(email: String): Single<Customer> {
        // Unlike the callback overload, the email goes out as given, neither lowercased nor
        // encoded here.
        return RestClient.publicApiService().checkCustomerStatus(email)
    }

    fun checkAccountStatus(email: String?, callback: (RequestResult<BrandedLogin>) -> Unit) {
        val customerEmail = email.encode()

        RestClient.getLegacyPublicApiServices().checkAccountStatus(customerEmail).enqueue(CallbackWrapper(callback))
    }

    fun authenticate(subscriptionAuthentication: SubscriptionAuthentication?, callback: (RequestResult<AuthenticationResponse>) -> Unit) {
        // Authentication goes through RestClient.authenticate with the context rather than through
        // the legacy public services.
        RestClient.authenticate(context, subscriptionAuthentication?.toJsonFormat().toRequestBody()).enqueue(CallbackWrapper(callback))
    }

    fun purchase(subscriptionPurchase: SubscriptionPurchase?, callback: (RequestResult<CustomerWithOAuth>) -> Unit) {
        // Writes into the caller's object before it is serialized; with a null purchase nothing is
        // set.
        subscriptionPurchase?.productURI = BrandedManager.getProductURI(productId)

        // A null purchase yields a null JSON string, which toRequestBody turns into an empty body.
        RestClient.getLegacyPublicApiServices().createCustomer(subscriptionPurchase?.toJsonFormat().toRequestBody()).enqueue(CallbackWrapper(callback))
    }

    fun findCustomerByBilling(subscriptionPurchase: SubscriptionPurchase?, callback: (RequestResult<CustomerWithOAuth>) -> Unit) {
        subscriptionPurchase?.productURI = BrandedManager.getProductURI(productId)

        RestClient.getLegacyPublicApiServices().findCustomerByBilling(subscriptionPurchase?.toJsonFormat().toRequestBody()).enqueue(CallbackWrapper(callback))
    }

    /**
     * Helper method to lowercase a string and percent-encode its special characters.
     */
    private fun String?.encode(): String? {
        // Percent is replaced first so the % signs added by later steps are not encoded again; for
        // example "A+B%" becomes "a%2Bb%25". Characters without a step, such as @ and ., are kept.
        return this?.toLowerCase()
                ?.replace("%", "%25")
                ?.replace("!", "%21")
                ?.replace("#", "%23")
                ?.replace("$", "%24")
                ?.replace("&", "%26")
                    ?.replace("'", "%27")
                    ?.replace("‘", "%27") // tricky and valid apostrophe character
                ?.replace("*", "%2A")
                ?.replace("+", "%2B")
                ?.replace("-", "%2D")
                ?.replace("/", "%2F")
                ?.replace("=", "%3D")
                ?.replace("?", "%3F")
                ?.replace("^", "%5E")
                ?.replace("_", "%5F")
                ?.replace("`", "%60")
                ?.replace("{", "%7B")
                ?.replace("|", "%7C")
                ?.replace("}", "%7D")
                ?.replace("~", "%7E")
    }

    fun checkAuthenticationStatus(subscriptionAuthentication: SubscriptionAuthentication?,
                                  authenticationURI: String,
                                  callback: (RequestResult<OAuthToken>) -> Unit) {
        // Posts to the caller-supplied authenticationURI rather than to a fixed endpoint.
        RestClient.getLegacyPublicApiServices().checkAuthenticationStatus(authenticationURI, subscriptionAuthentication?.toJsonFormat().toRequestBody()).enqueue(CallbackWrapper(callback))
    }

    /**
     * Every result carries the response headers when a response exists; NetworkError has none.
     */
    sealed class RequestResult<T>(val headers: Map<String, String>? = null) {

        class Success<T>(val value: T, val response: Response) : RequestResult<T>(parseHeaders(response.headers()))
        class Failed<T>(val error: RetrofitError) : RequestResult<T>(parseHeaders(error.response?.headers()))
        class NetworkError<T> : RequestResult<T>()

        companion object {
            /**
             * An error with an HTTP response becomes Failed; a null error or one without a
             * response becomes NetworkError.
             */
            fun<T> fromError(retrofitError: RetrofitError?): RequestResult<T> =
                    if (retrofitError?.response != null) Failed<T>(retrofitError) else NetworkError()

            /**
             * Repeated header names keep only their last value, since each later entry overwrites
             * the map key.
             */
            fun parseHeaders(headers: Headers?): Map<String, String>? = headers?.let { hds ->
                val map = mutableMapOf<String, String>()

                for (i in 0 until hds.size()) {
                    map[hds.name(i)] = hds.value(i)
                }

                map
            }
        }
    }

    class CallbackWrapper<T>(val callback: (RequestResult<T>) -> Unit) : LegacyCallback<T>() {
        /**
         * Hands the result on as T without a check, so a null result reaches Success as its value.
         */
        override fun success(result: T?, response: Response) = callback(RequestResult.Success(result as T, response))

        override fun failure(error: RetrofitError) = callback(RequestResult.fromError(error))
    }

    /**
     * Helper extension method to convert the json serialized internal models
     * into a request body.
     * @return A json body instance for the request.
     */
    private fun String?.toRequestBody(): RequestBody {
        val mediaType = MediaType.parse("application/json")
        // A null string gives an empty byte array, still labeled application/json.
        val bytes = this?.toByteArray(Charset.forName("UTF-8")) ?: byteArrayOf()
        return RequestBody.create(mediaType, bytes)
    }
}
