/*
 * Sends video and platform analytics events to a remote collector over HTTP and keeps them in a
 * local cache until a send succeeds. track saves every parsed event to AnalyticsEventCacheManager
 * and then starts a drain, which fetches one cached event per kind and posts it as a map through
 * the Retrofit AnalyticsService. A successful post deletes the event and fetches the next one,
 * while a failed post leaves it cached for a later track call. The in-progress flags live in the
 * companion, so all instances share one drain per kind.
 */
package tv.vhx.api.analytics

import com.google.gson.GsonBuilder
import com.vimeo.player.vhx.tls.EnableTls12
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.api.analytics.local.AnalyticsEventCacheManager
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor

class OTTAnalyticsIntegration: AnalyticsIntegration<AnalyticsEvent>() {
    /**
     * Built on the first send, not at construction. Gson skips final, transient and static fields
     * and writes nulls explicitly, the pool keeps no idle connections, and calls run on the io
     * scheduler.
     */
    private val analyticsService by lazy {
        val gsonBuilder = GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .serializeNulls()

        val okHttpBuilder = OkHttpClient.Builder()
                .addInterceptor(VimeoOttHeadersInterceptor())
                .connectionPool(ConnectionPool(0, 5L, TimeUnit.MINUTES))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)

        val retrofit = Retrofit.Builder()
                .baseUrl("https://collector.vhx.tv")
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(EnableTls12.onPreApi22(okHttpBuilder).build())
                .build()

        retrofit.create(AnalyticsService::class.java)
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<AnalyticsEvent> = listOf(videoEvent)

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<AnalyticsEvent> = listOf(platformEvent)

    override fun track(parsedEvents: List<AnalyticsEvent>) {
        // Because events are saved before anything is sent, a failed post still leaves them in the
        // cache.
        parsedEvents.forEach {
            AnalyticsEventCacheManager.save(it)
        }

        trackCachedAnalyticsEvents()
    }

    // Sends at most one cached event per kind at a time; each successful send pulls the next one.
    private fun trackCachedAnalyticsEvents() = synchronized(Companion) {
        // Locking on Companion makes each check-and-set atomic across instances, so two track
        // calls can't both start a video drain. If the cache lookup errors, the flag is cleared so
        // that a later track call can start the drain again.
        if (!videoTrackInProgress) {
            videoTrackInProgress = true
            AnalyticsEventCacheManager.getLatestCachedVideoEvent()
                    .subscribeOn(Schedulers.io())
                    .subscribeBy (onError = { videoTrackInProgress = false },
                                  onSuccess = this::trackInternal)
        }

        if (!platformTrackInProgress) {
            platformTrackInProgress = true
            AnalyticsEventCacheManager.getLatestCachedPlatformEvent()
                    .subscribeOn(Schedulers.io())
                    .subscribeBy (onError = { platformTrackInProgress = false },
                                  onSuccess = this::trackInternal)
        }
    }

    private fun trackInternal(analyticsEvent: AnalyticsEvent) {
        // On success the event is deleted before its flag is cleared and the drain restarts, so
        // the same event isn't fetched again. On failure only the flag is cleared, and the event
        // stays cached.
        analyticsService.sendAnalytics(analyticsEvent.toMap())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeBy (
                        onError = {
                            when (analyticsEvent) {
                                is AnalyticsVideoEvent -> videoTrackInProgress = false
                                is AnalyticsPlatformEvent -> platformTrackInProgress = false
                            }
                        },
                        onSuccess = {
                            AnalyticsEventCacheManager.delete(analyticsEvent)

                            when (analyticsEvent) {
                                is AnalyticsVideoEvent -> videoTrackInProgress = false
                                is AnalyticsPlatformEvent -> platformTrackInProgress = false
                            }
                            trackCachedAnalyticsEvents()
                        }
                )
    }

    companion object {
        @Volatile
        private var videoTrackInProgress: Boolean = false
        @Volatile
        private var platformTrackInProgress: Boolean = false
    }
}
