@file:JvmName("RetryInterceptorKt")

package tv.vhx.api.client.remote.interceptors

import okhttp3.Response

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
