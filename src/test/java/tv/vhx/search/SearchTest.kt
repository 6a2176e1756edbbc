/*
 * Robolectric tests of phone search: results by tab, the empty-result message, and the recent
 * searches shown while the field is empty. openSearch signs in, reaches Browse, taps the Search
 * tab and waits for its hint text. The type helper sets the SearchView query, submitting by
 * default. Recent searches are checked both on screen and through RecentSearch.getRecentSearches.
 */
package tv.vhx.search

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchTest : AppTest() {

    private fun openSearch(): HomeActivity {
        signIn()
        // Notifications are set on so that the Browse push offer, shown while they are off, is not
        // part of the screen.
        preferences.receiveNotifications = true
        val home = launchApp() as HomeActivity
        assertTrue(waitUntil { home.shownTexts().contains("Sing Along Stories") })
        home.tap("Search")
        assertTrue(waitUntil { home.shownTexts().contains("Search for videos and collections.") })
        return home
    }

    /** Types [text] into the search field and, with [submit], presses the keyboard's search key. */
    private fun HomeActivity.type(text: String, submit: Boolean = true) =
        findViewById<SearchView>(R.id.search_view).setQuery(text, submit)

    @Test
    fun `searching for a title shows the videos and collections found, and a tap opens one`() {
        val home = openSearch()
        home.type("warm")
        assertTrue(waitUntil { home.shownTexts().contains("Vocal Warm-ups") })
        // A title that does not match "warm" must be absent, which shows the results are filtered
        // by the query.
        assertFalse(home.shownTexts().contains("Harmony Basics"))

        home.tap("Collections")
        assertTrue(waitUntil { home.shownTexts().contains("Warm-up Picks") })

        // The Collections tab was left selected, so the Videos tab is chosen again before the
        // video result can be tapped.
        home.tap("Videos")
        home.tap("Vocal Warm-ups")
        // The safe call keeps the wait running while the details title view does not exist yet.
        assertTrue(waitUntil { home.findViewById<TextView>(R.id.video_detail_title)?.text == "Vocal Warm-ups" })
    }

    @Test
    fun `a search that finds nothing says so`() {
        val home = openSearch()
        home.type("zzzz")
        assertTrue(waitUntil { home.shownTexts().contains("No results found.") })
    }

    @Test
    fun `recent searches show while the field is empty, one tapped searches again, one cleared is gone`() {
        val home = openSearch()
        home.type("chorus")
        assertTrue(waitUntil { home.shownTexts().contains("The Last Chorus: Trailer") })
        home.type("warm")
        assertTrue(waitUntil { home.shownTexts().contains("Vocal Warm-ups") })

        // An empty query without submitting clears the field without running a search, and that is
        // when recent searches appear.
        home.type("", submit = false)
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Recent searches", "warm", "chorus")) })
        home.tap("chorus")
        // Tapping a recent entry runs that search again and hides the recent list.
        assertTrue(waitUntil { home.shownTexts().contains("The Last Chorus: Trailer") && !home.shownTexts().contains("Recent searches") })

        home.type("", submit = false)
        assertTrue(waitUntil { home.shownTexts().contains("Recent searches") })
        val list = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.search_suggestions)
        // Only rows that are laid out are children of the list; first throws if none shows the
        // title "warm".
        val warmRow = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.search_recent_title)?.text == "warm" }
        warmRow.findViewById<android.view.View>(R.id.search_recent_close).performClick()
        assertTrue(waitUntil { !home.shownTexts().contains("warm") && home.shownTexts().contains("chorus") })
        // The stored list must keep only "chorus" once "warm" is closed.
        assertEquals(listOf("chorus"), RecentSearch.getRecentSearches(RuntimeEnvironment.getApplication()))
    }
}
