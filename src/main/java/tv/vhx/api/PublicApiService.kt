package tv.vhx.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.OAuthToken

/**
 * Rx services on the public-token client.
 */
interface PublicApiService {

    /**
     * Asks for a device activation code with the client credentials.
     */
    @POST("/oauth/codes")
    fun authenticateByCode(@Body _credentials: Map<String, String>): Single<CodeResponse>

    /**
     * 404 until the code has been activated by a signed-in customer.
     */
    @GET("/oauth/codes/{code}")
    fun fetchOAuthToken(
        @Path("code") _code: String,
        @Query("client_id") _clientId: String,
        @Query("client_secret") _clientSecret: String
    ): Single<OAuthToken>

    @GET("/sites/{id}/segment_settings")
    fun getSegmentSettings(@Path("id") _siteId: String): Single<SegmentSettingsResponse>

    @GET("/customers/marketing_opt_in")
    fun getMarketingOptInDefault(): Single<MarketingOptInDefault>

    @GET("/customers/subscription")
    fun checkCustomerStatus(@Query("email") _email: String): Single<Customer>
}
