package tv.vhx.util.versioning

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.VHXApplication

/**
 * Finds the version of the app that the Play Store offers, for the update prompt
 * (UpdateAppVersionManager compares it with the installed one).
 */
object AppVersionChecker {

    private const val STORE_PAGE_URL = "https://play.google.com/store/apps/details?id=%s&hl=en"
    private val VERSION_PATTERNS = listOf(
        Regex("\\[\\[\\[\"(\\d+(?:\\.\\d+)+)\"]]"),
        Regex("Current Version.*?>(\\d+(?:\\.\\d+)+)<")
    )

    fun checkStoreAppVersion() {
        if (VHXApplication.wasInstalledFromAmazon) return
        val url = String.format(STORE_PAGE_URL, VHXApplication.context.packageName)
        Single.fromCallable {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body()?.string().orEmpty()
            }
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ page ->
                VERSION_PATTERNS.firstNotNullOfOrNull { it.find(page)?.groupValues?.get(1) }
                    ?.let { VHXApplication.preferences.saveAppStoreVersion(it) }
            }, { /* No store page (offline, not published): the stored version stays. */ })
    }
}
