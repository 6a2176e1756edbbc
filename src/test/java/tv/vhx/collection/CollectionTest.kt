/*
 * Drives a series page through the phone UI: open it from Browse, switch seasons, start the
 * episode in progress, share, and sort. Each test starts with openSeries, taps views by their text
 * and waits on AppTest's waitUntil for the result. Dialogs open in windows of their own, so they
 * are taken from ShadowDialog.getLatestDialog and searched with the helpers here.
 */
package tv.vhx.collection

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CollectionTest : AppTest() {

    /** The series from Browse, once its first season's items show. */
    private fun openSeries(): HomeActivity {
        signIn()
        val home = launchApp() as HomeActivity
        assertTrue(waitUntil { home.shownTexts().contains("Sing Along Stories") })
        home.tap("Sing Along Stories")
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Season 1", "First Rehearsal", "Finding the Key")) })
        return home
    }

    /**
     * Every TextView text under view, depth first, shown or not; unlike shownTexts it takes any
     * view, such as a dialog's decor view.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Taps the first TextView whose text equals text, or its nearest clickable ancestor. If no
     * view matches, the sequence is empty and first throws.
     */
    private fun Dialog.tap(text: String) {
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }
        generateSequence(find(window!!.decorView)) { it.parent as? View }.first { it.isClickable }.performClick()
    }

    @Test
    fun `a series shows its seasons' items, and picking another season shows that season's items`() {
        val home = openSeries()

        home.tap("Season 1")
        // The latest dialog is the season picker that the tap on Season 1 just opened.
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(waitUntil { texts(picker.window!!.decorView).containsAll(listOf("Season 1", "Season 2")) })
        picker.tap("Season 2")

        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Season 2", "Opening Night")) })
        // The first season's episode must be gone, not just the second season's added.
        assertFalse(home.shownTexts().contains("First Rehearsal"))
    }

    @Test
    fun `Start watching opens the episode in progress, and Share offers the series' page`() {
        // Set on the stub account before the page loads, so video 102 has a saved position and is
        // the episode Start watching must open.
        server.store.account("ada@example.com")!!.playStates[102] = apiserver.PlayState(300, 0)
        val home = openSeries()
        home.tap("Start watching")
        assertTrue(waitUntil { home.findViewById<TextView>(R.id.video_detail_title)?.text == "Finding the Key" })

        home.onBackPressed()
        // The title view is gone once back leaves the video page and returns to the series.
        assertTrue(waitUntil { home.findViewById<TextView>(R.id.video_detail_title) == null })
        home.tap("Share")
        assertTrue(ShadowDialog.getLatestDialog().let { it is com.cocosw.bottomsheet.BottomSheet && it.isShowing })
    }

    @Test
    fun `sorting A to Z puts the season's items in name order`() {
        val home = openSeries()
        // The list's own rows: Browse, under the page, shows some of the same titles.
        val listed = { texts(home.findViewById(R.id.collection_items)).filter { it == "First Rehearsal" || it == "Finding the Key" } }
        assertEquals(listOf("First Rehearsal", "Finding the Key"), listed())

        home.tap("Sort")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 (the second option) with id 1; the assertion below expects name order after
        // it.
        dialog.listView.performItemClick(null, 1, 1)

        assertTrue(waitUntil { listed() == listOf("Finding the Key", "First Rehearsal") })
    }
}
