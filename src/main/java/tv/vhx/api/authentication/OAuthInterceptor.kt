package tv.vhx.api.authentication

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import tv.vhx.api.models.authentication.OAuthToken

/**
 * Adds a Bearer header to each request. On a 401 it refreshes the token at most once and retries
 * the request once.
 */
abstract class OAuthInterceptor : Interceptor {

    companion object {
        /**
         * Lives in the companion object, so refreshes are serialized across every instance, not
         * per interceptor.
         */
        private val lock = Any()
        const val INVALID_TOKEN = "invalid_token"
        private const val AUTH_TYPE_BEARER = "Bearer"
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val UNAUTHORIZED_STATUS_CODE = 401
        /**
         * Both exception paths are matched as substrings of the full URL, query string included.
         */
        private const val NO_TOKEN_URL_PATH_EXCEPTION = "oauth/"
        private const val NO_REFRESH_URL_PATH_EXCEPTION = "login"
    }

    /**
     * Clears the stored OAuth token.
     *
     * Must be overridden by concrete implementation.
     */
    abstract fun clearToken()

    /**
     * Allows for setting, updating and retrieving of OAuth token values.
     *
     * Must be overridden by concrete implementation.
     *
     * @return The current OAuth token, or null.
     */
    abstract fun getOAuthToken(): OAuthToken?

    /**
     * Allows for setting, updating and retrieving of OAuth token values.
     *
     * Must be overridden by concrete implementation.
     *
     * @param currentOAuthToken The current or updated OAuthToken object.
     *
     * @return Refreshed OAuth token, or null.
     */
    abstract fun refreshToken(currentOAuthToken: OAuthToken): OAuthToken?


    /**
     * Called when a request retried with a refreshed token is still unauthorized.
     *
     * Must be overridden by concrete implementation.
     */
    abstract fun onInvalidRefreshToken()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val originalRequest = chain.request()
        val path = originalRequest.url().toString()
        val newRequest: Request
        var result: Response
        var touchedToken: OAuthToken? = null

        // Token endpoints go out without a header. Any failure there clears the stored token,
        // unless the URL contains "codes".
        if (path.contains(NO_TOKEN_URL_PATH_EXCEPTION)) {

            val originalResponse = chain.proceed(originalRequest)

            if (!originalResponse.isSuccessful && !path.contains("codes")) clearToken()

            return originalResponse
        }

        val currentToken = getOAuthToken()

        // Only add token to header if we have one.
        result = if (currentToken?.accessToken != null) {

            newRequest = originalRequest.newBuilder()
                .header(AUTHORIZATION_HEADER, "$AUTH_TYPE_BEARER ${getOAuthToken()?.accessToken}")
                .build()

            chain.proceed(newRequest)
        } else {

            newRequest = originalRequest.newBuilder()
                .build()

            chain.proceed(newRequest)
        }

        // Login requests are not retried with a refreshed token
        if (!originalRequest.url().toString().contains(NO_REFRESH_URL_PATH_EXCEPTION) &&
            (result.code() == UNAUTHORIZED_STATUS_CODE)
        ) {
            // Token check
            val tokenBeforeFailedRequest = currentToken

            // The token read before the lock is compared with the one read inside it. If they
            // differ, another thread has already refreshed, and the newer token is reused without
            // calling refreshToken.
            synchronized(lock) {
                try {
                    // Latest token; one whose refresh token is marked invalid is not usable
                    val latestToken = getOAuthToken() ?: return result

                    // A token marked INVALID_TOKEN cannot be refreshed, so the original 401 is
                    // returned.
                    if (latestToken.refreshToken != INVALID_TOKEN) {
                        touchedToken = latestToken
                    }

                    if (touchedToken == null) {
                        return result
                    }

                    // NOTE: If during our synchronized block our current OAuth token has actually
                    // changed -- i.e. we've simultaneously received a new value, we can get back
                    // to try the request again without actually needing to refresh the
                    // token manually as another thread has already done it for us.
                    if (touchedToken == tokenBeforeFailedRequest) {
                        // The access token is unchanged -- let's refresh it.
                        touchedToken = refreshToken(touchedToken!!)
                    }

                    // When refreshToken gives null, the caller gets the original 401.
                    touchedToken ?: return result

                    // Dispatch authorization request again
                    val newAuthorizationRequest = originalRequest.newBuilder()
                        .header(AUTHORIZATION_HEADER, "$AUTH_TYPE_BEARER ${touchedToken?.accessToken}")
                        .build()

                    // Only one retry is made. A second 401 is returned to the caller after
                    // onInvalidRefreshToken runs.
                    result.close()
                    result = chain.proceed(newAuthorizationRequest)

                    // Final sanity check
                    if (result.code() == UNAUTHORIZED_STATUS_CODE) {
                        onInvalidRefreshToken()
                    }
                } catch (e: Exception) {
                    // Any exception, including an IOException from proceed, is passed on to the
                    // caller as an IOException after the last response is closed.
                    e.printStackTrace()
                    result.close()
                    throw if (e is IOException) e else IOException(e)
                }
            }
        }

        return result
    }
}
