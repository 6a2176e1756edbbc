/*
 * Stores analytics events in one of two Room tables, chosen by each event's concrete type, and
 * reads them back for later sending. Save and delete pick the DAO with a type check, so an event
 * that is neither a platform nor a video event is ignored. Reads return RxJava Singles; only the
 * merged read is moved onto the IO scheduler, while save and delete run on the caller's thread.
 * Each DAO is looked up from the application database every time it is used.
 */
package tv.vhx.api.analytics.local

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

object AnalyticsEventCacheManager {

    private val platformEventDao get() = VHXApplication.database.analyticsPlatformEvents()
    private val videoEventDao get() = VHXApplication.database.analyticsVideoEvents()

    fun save(analyticEvent: AnalyticsEvent) {
        when (analyticEvent) {
            is AnalyticsPlatformEvent -> {
                platformEventDao.save(analyticEvent)
            }
            is AnalyticsVideoEvent -> {
                videoEventDao.save(analyticEvent)
            }
        }
    }

    // Merges cached platform and video events, oldest first.
    fun getCachedEvents(): Single<List<AnalyticsEvent>> {
        // zipWith waits for both queries to succeed. The platform rows arrive newest first, but
        // the stable sort reorders everything, so on equal timestamps platform events stay ahead
        // of video ones.
        return platformEventDao.all().zipWith(videoEventDao.all(), BiFunction<MutableList<AnalyticsPlatformEvent>, MutableList<AnalyticsVideoEvent>, List<AnalyticsEvent>> { platformEvents, videoEvents ->
            return@BiFunction (platformEvents + videoEvents).sortedBy { it.timestamp }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Room makes this Single fail instead of emitting when the table has no rows.
     */
    fun getLatestCachedVideoEvent(): Single<AnalyticsVideoEvent> {
        return videoEventDao.latest()
    }

    fun getLatestCachedPlatformEvent(): Single<AnalyticsPlatformEvent> {
        return platformEventDao.latest()
    }

    fun delete(analyticEvent: AnalyticsEvent) {
        when (analyticEvent) {
            is AnalyticsPlatformEvent -> {
                platformEventDao.delete(analyticEvent.id)
            }
            is AnalyticsVideoEvent -> {
                videoEventDao.delete(analyticEvent.id)
            }
        }
    }
}
