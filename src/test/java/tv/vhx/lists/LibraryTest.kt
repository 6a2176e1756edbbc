/*
 * Tests the Library tab of a subscriber: My List from the server, removing an item, and the
 * Purchases tab. openLibrary stores the customer that the stub server returns for the
 * subscription, then launches the app and opens Library. rowOption opens a row's options dialog
 * and picks one of its entries by label.
 */
package tv.vhx.lists

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import okhttp3.OkHttpClient
import okhttp3.Request

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LibraryTest : AppTest() {

    /** The Library tab of a signed-in subscriber (as the gate leaves one), once My List shows the server's items. */
    private fun openLibrary(): HomeActivity {
        signIn()
        // What the gate stores once the server confirms the subscription (its own check needs the client secret).
        val token = server.store.issue(server.store.account("ada@example.com")).access
        val customer = OkHttpClient().newCall(Request.Builder().url("$url/customers/subscription?email=ada@example.com")
            .header("Authorization", "Bearer $token").build()).execute().body()!!.string()
        preferences.customer = RestClient.getBaseGsonBuilder().create().fromJson(customer, Customer::class.java)
        // The stored customer must grant permission before launch, or the list below could stay
        // locked.
        assertTrue(PermissionManager.hasPermission())
        val home = launchApp() as HomeActivity
        assertTrue(waitUntil { home.shownTexts().contains("Library") })
        home.tap("Library")
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Sing Along Stories", "Vocal Warm-ups")) })
        return home
    }

    /** Picks [option] in the options dialog of the shown row titled [title]. */
    private fun HomeActivity.rowOption(title: String, option: String) {
        fun find(view: View): View? = (view as? TextView)?.takeIf { it.isShown && it.text.toString() == title }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }
        // Walks up from the title until an ancestor contains the options button (findViewById also
        // searches the view's descendants), then clicks that button.
        generateSequence(find(window.decorView)) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.collection_item_options) }.first().performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val labels = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The position is found by label, so the order of the options does not matter; a missing
        // label gives indexOf -1.
        dialog.listView.performItemClick(null, labels.indexOf(option), 0)
    }

    @Test
    fun `the Library tab lists My List from the server, and removing an item takes it off here and on the server`() {
        val home = openLibrary()

        home.rowOption("Vocal Warm-ups", "Remove from My List")

        assertTrue(waitUntil { !home.shownTexts().contains("Vocal Warm-ups") })
        assertTrue(home.shownTexts().contains("Sing Along Stories"))
        val watchlist = server.store.account("ada@example.com")!!.watchlist
        // The server's own watchlist no longer holds the removed item.
        assertEquals(listOf("c20"), watchlist)
        // The removed entry is put back: the server in AppTest's companion serves every test of
        // the run.
        watchlist += "v401"
    }

    @Test
    fun `the purchases tab lists the customer's purchases`() {
        val home = openLibrary()
        assertTrue(waitUntil { home.shownTexts().contains("Purchases") })
        home.tap("Purchases")
        assertTrue(waitUntil { home.shownTexts().contains("Stadium Concert Rental") })
    }
}
