/*
 * Detects geo-blocking: an HTTP 404 whose error body contains geo_blocked, or a
 * GeoBlockedContentException on its own or inside a CompositeException.
 */
package tv.vhx.extension

import io.reactivex.exceptions.CompositeException
import retrofit2.HttpException
import tv.vhx.tv.details.TvItemDetailsViewModel

fun Throwable?.isGeoBlockingException(): Boolean {
    if (this is HttpException) {
        if (this.code() == 404) {
            // string() reads the body stream, which can be read only once.
            val content = this.response()?.errorBody()?.string()
            if (content != null && content.contains("geo_blocked")) {
                return true
            }
        }
    }
    if (this is CompositeException) {
        return this.exceptions.any { it is TvItemDetailsViewModel.GeoBlockedContentException }
    }
    return this is TvItemDetailsViewModel.GeoBlockedContentException
}
