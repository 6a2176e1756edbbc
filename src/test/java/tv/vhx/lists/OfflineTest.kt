/*
 * Downloads a video from the Library tab, waits for it in the Offline list, then removes it. The
 * test sets up a connected Wi-Fi network and a customer from the stub server as LibraryTest does,
 * and picks Download from the row's options. The end state is checked in the download record and
 * on screen.
 */
package tv.vhx.lists

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.home.HomeActivity
import tv.vhx.util.download.manager.offlineContentApi

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OfflineTest : AppTest() {

    /**
     * Reads the download record's status on the io scheduler; an error, such as there being no
     * record, counts as NONE.
     */
    private fun status(videoId: Long) = offlineContentApi.get(videoId).map { it.status }.onErrorReturnItem(DownloadStatus.NONE)
        .subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun `a downloaded video ends in the Offline list, and removing it takes it off`() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's connectivity shadow is made to report a connected Wi-Fi network before the
        // app starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        signIn()
        // Same subscription setup as LibraryTest.openLibrary: the customer comes from the stub
        // server and is stored before launch.
        val token = server.store.issue(server.store.account("ada@example.com")).access
        val customer = OkHttpClient().newCall(Request.Builder().url("$url/customers/subscription?email=ada@example.com")
            .header("Authorization", "Bearer $token").build()).execute().body()!!.string()
        preferences.customer = RestClient.getBaseGsonBuilder().create().fromJson(customer, Customer::class.java)
        val home = launchApp() as HomeActivity
        assertTrue(waitUntil { home.shownTexts().contains("Library") })
        home.tap("Library")
        assertTrue(waitUntil { home.shownTexts().contains("Vocal Warm-ups") })

        fun find(view: View): View? = (view as? TextView)?.takeIf { it.isShown && it.text.toString() == "Vocal Warm-ups" }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }
        // Climbs from the row's title to the ancestor holding its options button and opens that
        // row's options.
        generateSequence(find(home.window.decorView)) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.collection_item_options) }.first().performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val labels = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, labels.indexOf("Download"), 0)

        home.tap("Offline")
        // 30 s instead of the default 20, because the download has to finish before REMOVE shows.
        assertTrue(waitUntil(30) { home.shownTexts().containsAll(listOf("Vocal Warm-ups", "REMOVE")) })

        home.findViewById<View>(R.id.offline_video_cancel).performClick()
        // The cancel button opens a confirmation dialog; its positive button confirms the removal.
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Both must hold: the download record is gone and the row no longer offers REMOVE.
        assertTrue(waitUntil { status(401) == DownloadStatus.NONE && !home.shownTexts().contains("REMOVE") })
    }
}
