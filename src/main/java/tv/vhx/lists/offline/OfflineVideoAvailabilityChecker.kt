package tv.vhx.lists.offline

import io.reactivex.schedulers.Schedulers
import java.io.File
import tv.vhx.util.download.manager.offlineContentApi

/**
 * Run at launch: finished downloads whose file is gone (app storage cleared, storage card removed) are
 * forgotten, so they show as not downloaded instead of failing to play.
 */
object OfflineVideoAvailabilityChecker {

    fun check() {
        offlineContentApi.completedDownloads()
            .subscribeOn(Schedulers.io())
            .subscribe({ videos ->
                videos.filter { video -> video.path?.removePrefix("file://")?.let { !File(it).exists() } ?: true }
                    .forEach { offlineContentApi.delete(it) }
            }, { /* Nothing stored. */ })
    }
}
