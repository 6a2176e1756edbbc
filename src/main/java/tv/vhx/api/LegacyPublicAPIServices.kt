package tv.vhx.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth

/**
 * Call-based services on the public-token client. The e-mail arguments come percent-encoded by
 * SubscriptionClient, so they are sent as given.
 */
interface LegacyPublicAPIServices {

    @POST
    fun authenticate(@Url _url: String, @Body _body: RequestBody): Call<AuthenticationResponse>

    @POST("/oauth/token")
    fun fetchOAuthToken(@Body _body: RequestBody): Call<OAuthToken>

    @GET("/customers/subscription")
    fun checkCustomerStatus(@Query("email", encoded = true) _email: String?): Call<Customer>

    @GET("/customers/find_by_email")
    fun checkAccountStatus(@Query("email", encoded = true) _email: String?): Call<BrandedLogin>

    @POST("/customers")
    fun createCustomer(@Body _body: RequestBody): Call<CustomerWithOAuth>

    @POST("/customers/find_by_billing")
    fun findCustomerByBilling(@Body _body: RequestBody): Call<CustomerWithOAuth>

    /**
     * Polls the status URL a magic-link login returned.
     */
    @POST
    fun checkAuthenticationStatus(@Url _url: String, @Body _body: RequestBody): Call<OAuthToken>
}
