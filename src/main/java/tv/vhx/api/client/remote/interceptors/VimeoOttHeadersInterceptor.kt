/*
 * Adds client-identifying headers to every outgoing request, then reads headers back from
 * successful file-listing responses. The header values come from lazily built companion
 * properties, so each is computed once and reused. After the call proceeds, a response below 300
 * whose URL contains "/files?" can store a per-video session token in the player client and always
 * updates the ads-enabled preference.
 */
package tv.vhx.api.client.remote.interceptors

import com.vimeo.player.vhx.VHXClient

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import tv.vhx.BuildConfig
import tv.vhx.VHXApplication
import tv.vhx.extension.normalize
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.DeviceHelper

class VimeoOttHeadersInterceptor : Interceptor {

    companion object {
        private const val OTT_CLIENT_VERSION_HEADER = "OTT-Client-Version"
        private const val X_OTT_AGENT_HEADER = "X-OTT-Agent"
        private const val CUSTOM_USER_AGENT_HEADER = "User-Agent"
        private const val VHX_SESSION_ID_HEADER = "X-Authorization-Token"
        private const val ADS_ENABLED_HEADER = "X-Ads-Enabled"
        private const val FILES_FORMAT_PREFIX = "/files?"
        private const val APPLICATION_IDENTIFIER = "android-app/${BuildConfig.VERSION_NAME}"

        /**
         * Fire TV is checked before the generic TV type, so a Fire TV device reports "fire-tv"
         * rather than "android-tv".
         */
        private val PLATFORM_IDENTIFIER =
            if (Device.isFireTv) {
                "fire-tv"
            } else if (Device.type == Device.Type.TV) {
                "android-tv"
            } else {
                "android"
            }
        private val CUSTOMER_IDENTIFIER = "site/${Branded.siteId}"

        val xOttHeaderValue by lazy { "$PLATFORM_IDENTIFIER $CUSTOMER_IDENTIFIER $APPLICATION_IDENTIFIER" }
        val vimeoOttUserAgent by lazy {
            // If looking up the device name throws, the agent falls back to "Unknown" for that
            // part while keeping the OS.
            try {
                "${Branded.iconName}/${BuildConfig.VERSION_NAME}(${DeviceHelper.getDeviceName()}, ${DeviceHelper.getDeviceOS()})".normalize()
            } catch (e: Exception) {
                "${Branded.iconName}/${BuildConfig.VERSION_NAME}(Unknown, ${DeviceHelper.getDeviceOS()})".normalize()
            }
        }
    }

    private val appVersion by lazy { VHXApplication.versionName }

    override fun intercept(chain: Interceptor.Chain): Response {
        val headerAddedRequestBuilder = chain.request().newBuilder().addVimeoOttHeaders()
        val resultingResponse = chain.proceed(headerAddedRequestBuilder.build())
        val requestUrl = resultingResponse.request().url().toString()

        // Redirects and errors skip all header reading, and the response is returned unchanged.
        if ((resultingResponse.code() >= 300)) {
        } else if (requestUrl.contains(FILES_FORMAT_PREFIX)) {
            resultingResponse.headers().get(VHX_SESSION_ID_HEADER)?.let { sessionToken ->
                // The video id is the last path segment before the files suffix
                val fileString = requestUrl.subSequence(0, requestUrl.indexOf(FILES_FORMAT_PREFIX))
                // For ".../videos/123/files?x", the text before "/files?" ends in "/123", so "123"
                // becomes video id 123; a non-numeric segment stores nothing.
                val videoIdString = fileString.subSequence(fileString.lastIndexOf("/") + 1, fileString.length)
                videoIdString.toString().toLongOrNull()?.let { videoId ->
                    VHXClient.getInstance().setSessionId(videoId, sessionToken)
                }
            }
            try {
                // Only a header value of exactly 1 enables ads; a missing or other value disables
                // them.
                VHXApplication.preferences.setAdsEnabled(
                    resultingResponse.headers().get(ADS_ENABLED_HEADER)?.toIntOrNull() == 1
                )
            } catch (e: Exception) {
                VHXApplication.preferences.setAdsEnabled(false)
                e.printStackTrace()
            }
        }
        return resultingResponse
    }

    private fun Request.Builder.addVimeoOttHeaders(): Request.Builder {
        // addHeader appends, so a header with the same name already on the request is kept
        // alongside.
        addHeader(X_OTT_AGENT_HEADER, xOttHeaderValue)
        addHeader(CUSTOM_USER_AGENT_HEADER, vimeoOttUserAgent)
        addHeader(OTT_CLIENT_VERSION_HEADER, appVersion)
        return this
    }
}
