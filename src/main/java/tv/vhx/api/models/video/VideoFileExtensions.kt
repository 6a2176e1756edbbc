package tv.vhx.api.models.video

import com.vimeo.player.vhx.tls.EnableTls12
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

private const val LOCATION_HEADER = "Location"
private const val REDIRECT_HOST_NAME = "player.vimeo.com"

/**
 * Blocks on a HEAD request, so call it off the main thread.
 */
@Throws(IOException::class)
fun VideoFile.handleRedirection() {
    if (fileUrl.contains(REDIRECT_HOST_NAME)) {
        // A player URL answers with a redirect, so it is not followed automatically
        val location = OkHttpClient.Builder()
            .followRedirects(false)
            .let { builder ->
                EnableTls12.onPreApi22(builder)
                return@let builder
            }
            .build().newCall(Request.Builder().url(fileUrl).head().build())
            .execute().use { it.header(LOCATION_HEADER) } // returns the redirect url

        location?.let {
            // With no source link the Location value is discarded, and fileUrl stays unchanged.
            links?.source?.href = location // if we get a redirect url, the source link is overwritten with it
        }
    }
}
