/*
 * Posts one event as a map, whose values may be null, to /events. The Single carries the raw
 * response body.
 */
package tv.vhx.api.analytics

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The OTT analytics collector.
 */
interface AnalyticsService {

    @POST("/events")
    fun sendAnalytics(@Body _event: Map<String, @JvmSuppressWildcards Any?>): Single<ResponseBody>
}
