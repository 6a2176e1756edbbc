package tv.vhx.api.client.remote.interceptors

import java.util.LinkedList

import okhttp3.Interceptor
import okhttp3.Response

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.extension.debugLog

class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        // Request setup
        val originalRequest = chain.request()
        val rawPath = originalRequest.url().encodedPath()
        // Generalized so per-user tokens and codes in the path do not reach failure reporting.
        val path = rawPath.getGeneralized()
        val token = originalRequest.header("Authorization")

        // Setup of variables used to track errors and response status
        var finalResponse: Response? = null
        var finalException: Exception = Exception("RetryInterceptor: No request attempt was made")

        // Queue of the request attempts still available
        val queue = LinkedList<RequestAttempt>().apply { addAll(RequestAttempt.values()) }

        // Setup our loop logic
        var shouldContinueRequesting = true
        // With no attempts defined the loop never runs and the placeholder exception is thrown.
        var shouldExit = queue.isEmpty()

        // Run our loop doing request attempts
        while (!shouldExit) {

            // Each attempt sleeps its own delay before calling, so retries back off as
            // RequestAttempt defines.
            val requestAttempt = queue.pop()

            try {

                // Wait
                Thread.sleep(requestAttempt.delay)

                // The previous response must be closed before the call can make a new request.
                finalResponse?.close()
                finalResponse = null
                val response = chain.proceed(originalRequest)
                finalResponse = response

                // Evaluate response
                shouldContinueRequesting = response.isServerFailureOrNull()

                // Log result
                logResponseCode(requestAttempt, response.code(), originalRequest.url().encodedPath(), token)

            } catch (exception: Exception) {

                finalException = exception

                // Determine if connection was cancelled programmatically
                shouldContinueRequesting = !(finalException.message == "Canceled")

                // Log result
                logResponseCode(requestAttempt, finalException, originalRequest.url().encodedPath(), token)

            }

            // Stops on any non-5xx response or once every attempt has been used.
            shouldExit = !shouldContinueRequesting || queue.isEmpty()
        }

        // The last response is returned even if it is still a 5xx; the exception is thrown when the
        // last attempt produced no response.
        finalResponse?.apply {
            errorCode(path)?.let { errorCode ->

                // Log failure
                AnalyticsClient.logApiFailure(path, errorCode)

            }
            return this
        }
        throw finalException
    }

    private fun logResponseCode(requestAttempt: RequestAttempt, context: Any, encodedPath: String, bearerToken: String?) {
        debugLog("${when (context) {
            is Int -> "Response code $context"
            is Exception -> "${context.javaClass.simpleName}"
            else -> "Failed connecting"
        }} on attempt ${requestAttempt.ordinal + 1} for endpoint [$encodedPath] with bearer token: ${if (bearerToken != null) "<redacted>" else null}")
    }
}

// Logic to transform a URL path into a generalized one for failure reporting
fun String.getGeneralized(): String = this
    .replace("^/login/.+".toRegex(), "/login/<Token>")
    .replace("^/oauth/codes/.+".toRegex(), "/oauth/codes/<Code>")

// Returns true if the Response is null or has a 5xx response code
fun Response?.isServerFailureOrNull() = this?.let { code() >= 500 } ?: true

// Returns a nullable Integer representing a forwardable error code
fun Response.errorCode(encodedPath: String): Int? {
    // Only non-2xx codes are candidates. For example, 401 on /oauth/token is forwarded, but 401 on
    // /login gives null.
    return code().takeIf { !isSuccessful }?.let {
        // Errors with this code are not forwarded
        if (it == 503) {
            null
        } else {
            it
        }
    }?.let {
        // Errors with this code are only forwarded for the token endpoint
        if (it == 401 && encodedPath != "/oauth/token") {
            null
        } else {
            it
        }
    }?.let {
        // Errors with this code are not forwarded for the login endpoint
        if (it == 405 && encodedPath == "/login") {
            null
        } else {
            it
        }
    }?.let {
        // 404 errors on the paths listed below are not forwarded
        if (!(it == 404 && setOf("/oauth/codes/<Code>", "/customers/subscription", "/customers/find_by_email").contains(encodedPath))) {
            it
        } else {
            null
        }
    }
}
