/*
 * Tests the video page, opened from Browse or by video id. It covers the page's details and crew,
 * the up-next and comments tabs, posting, deleting and replying to comments, and a reply thread
 * surviving a pause and resume or a rebuild from saved state. It also covers My List, the
 * subscription gate for an account without a subscription, searching by a crew member, and the
 * relative times on comments. Tests sign in with the subscribed default account or the
 * unsubscribed one, act by tapping shown texts or clicking views, and poll with waitUntil. Effects
 * on the server are checked in its store, such as kept comments and the account's watchlist.
 */
package tv.vhx.video

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.util.time.ReadableRelativeTimeSpan

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class VideoPageTest : AppTest() {

    /** Signs in, starts the app and taps the video in the first Browse row that shows it. */
    private fun openFromBrowse(title: String = "Vocal Warm-ups", email: String = "ada@example.com"): HomeActivity {
        val home = launchSignedIn(email)
        // Browse and the detail page both load asynchronously. So the title is awaited before the
        // tap, and the detail title after it.
        assertTrue(waitUntil { home.shownTexts().contains(title) })
        home.tap(title)
        assertTrue(waitUntil { home.findViewById<TextView>(R.id.video_detail_title)?.text == title })
        return home
    }

    /** Signs in, opens First Rehearsal's comments and taps the comment that has a reply. */
    private fun openThread(email: String = "ada@example.com"): HomeActivity {
        val home = launchSignedIn(email)
        // Video 101 has a comment with a reply. Tapping that comment's text opens its thread, and
        // the tests wait on the thread's content.
        home.fetchAndOpenVideo(101)
        assertTrue(waitUntil { home.shownTexts().contains("Comments") })
        home.tap("Comments")
        assertTrue(waitUntil { home.shownTexts().contains("What a start!") })
        home.tap("What a start!")
        return home
    }

    /**
     * The input is looked up inside the page's comment box because the thread view has its own
     * input with the same id.
     */
    private fun HomeActivity.typeComment(text: String) =
        findViewById<View>(R.id.video_detail_comment_box).findViewById<EditText>(R.id.comment_box_input).setText(text)

    /**
     * Finds the first shown TextView whose whole text matches. first throws NoSuchElementException
     * when nothing matches.
     */
    private fun HomeActivity.viewWithText(text: String): View = views(window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }


    @Test
    fun `the video page shows the video, its crew and the up next and comments tabs`() {
        val home = openFromBrowse()
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Crew", "Nora Blake", "Coach", "Share", "Up next", "Comments")) })
        // A count of exactly one checks the crew name is not shown twice on the page.
        assertEquals(1, home.shownTexts().count { it == "Nora Blake" })
        assertTrue(home.shownTexts().contains("Ten minutes of scales and breathing."))
    }

    @Test
    fun `up next lists the videos that follow, and a tap opens the next one's page`() {
        val home = openFromBrowse()
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("First Rehearsal", "The Last Chorus")) })
        home.tap("First Rehearsal")
        assertTrue(waitUntil {
            // lastOrNull lets the wait keep polling while no detail fragment exists yet, instead
            // of throwing.
            home.supportFragmentManager.fragments.filterIsInstance<VideoDetailFragment>().lastOrNull()
                ?.view?.findViewById<TextView>(R.id.video_detail_title)?.text == "First Rehearsal"
        })
    }

    @Test
    fun `a posted comment shows in the list and the server keeps it, and its author can delete it`() {
        val home = openFromBrowse()
        assertTrue(waitUntil { home.shownTexts().contains("Comments") })
        home.tap("Comments")
        home.typeComment("Great warm-up!")
        home.tap("Send")
        val input = home.findViewById<View>(R.id.video_detail_comment_box).findViewById<EditText>(R.id.comment_box_input)
        // An emptied input together with the comment in the list shows the send finished.
        assertTrue(waitUntil { input.text.isEmpty() && home.shownTexts().contains("Great warm-up!") })
        // single fails if the server kept the comment twice or not at all. Its video must be 401
        // and its customer 501.
        val kept = server.store.comments.single { it.content == "Great warm-up!" }
        assertEquals(401L, kept.video)
        assertEquals(501L, kept.customer)

        // The long click belongs to an ancestor of the text, so the walk goes up through parents
        // until it finds a long-clickable view.
        home.viewWithText("Great warm-up!").let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.isLongClickable } }.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The long click opens a confirmation dialog, and its positive button confirms the delete.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The comment must be gone from both the server's store and the shown list.
        assertTrue(waitUntil { server.store.comments.none { it.content == "Great warm-up!" } && !home.shownTexts().contains("Great warm-up!") })
    }

    @Test
    fun `a comment opens its thread of replies, and a reply posted there goes under that comment`() {
        val home = launchSignedIn()
        home.fetchAndOpenVideo(101)
        assertTrue(waitUntil { home.shownTexts().contains("Comments") })
        home.tap("Comments")
        // "1 reply" is the reply count the comment shows before its thread is opened.
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("What a start!", "1 reply")) })
        home.tap("What a start!")
        assertTrue(waitUntil { home.shownTexts().contains("Agreed, the tenor steals it.") })

        // The thread is found through its fragment's TAG. Searching its own view makes the test
        // use the thread's input, not the page's.
        val thread = home.supportFragmentManager.findFragmentByTag(tv.vhx.comment.CommentDetailFragment.TAG)!!.requireView()
        // This hint tells the thread's input apart from the page's comment input.
        assertEquals("Add a reply…", thread.findViewById<EditText>(R.id.comment_box_input).hint)
        thread.findViewById<EditText>(R.id.comment_box_input).setText("Me too")
        thread.findViewById<View>(R.id.send_button).performClick()
        assertTrue(waitUntil { thread.findViewById<EditText>(R.id.comment_box_input).text.isEmpty() && home.shownTexts().contains("Me too") })
        // A parent of 1 ties the reply to the comment it answers.
        assertEquals(1L, server.store.comments.single { it.content == "Me too" }.parent)
    }

    @Test
    fun `a thread left while it loads shows its replies once the app is back`() {
        val home = openThread()
        // Runs the pending fragment transaction so the thread exists before the pause, while its
        // replies may still be loading.
        home.supportFragmentManager.executePendingTransactions()
        // Pause, stop, restart, start and resume, in the order the system uses when the app goes
        // to the background and comes back.
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(home)
            callActivityOnStop(home)
            callActivityOnRestart(home)
            callActivityOnStart(home)
            callActivityOnResume(home)
        }
        assertTrue(waitUntil { home.shownTexts().contains("Agreed, the tenor steals it.") })
    }

    @Test
    fun `a thread rebuilt with the app still leads a reply without a subscription to the gate`() {
        // This account has no subscription, so a reply attempt must lead to the gate.
        val home = openThread("bo@example.com")
        assertTrue(waitUntil { home.shownTexts().contains("Agreed, the tenor steals it.") })
        val state = Bundle()
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(home)
            callActivityOnStop(home)
            // State is saved before destroy, as the system does. Building a new HomeActivity from
            // the same intent and that Bundle then rebuilds the thread from saved state.
            callActivityOnSaveInstanceState(home, state)
            callActivityOnDestroy(home)
        }
        val again = Robolectric.buildActivity(HomeActivity::class.java, home.intent).setup(state).get()
        assertTrue(waitUntil { again.shownTexts().contains("Agreed, the tenor steals it.") })
        val thread = again.supportFragmentManager.findFragmentByTag(tv.vhx.comment.CommentDetailFragment.TAG)!!.requireView()
        // Without a subscription, the click area over the reply box takes the tap and must start
        // the gate.
        thread.findViewById<View>(R.id.click_area).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(again).nextStartedActivity?.component?.className)
    }

    @Test
    fun `My List on the video page adds and removes the video, and a purchased item's page hides it`() {
        val home = launchSignedIn()
        home.fetchAndOpenVideo(101)
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("First Rehearsal", "Add to My List")) })
        home.tap("Add to My List")
        val watchlist = server.store.account("ada@example.com")!!.watchlist
        // The watchlist keeps videos under a "v"-prefixed id, so v101 is video 101.
        assertTrue(waitUntil { "v101" in watchlist && home.shownTexts().contains("Remove from My List") })
        home.tap("Remove from My List")
        assertTrue(waitUntil { "v101" !in watchlist && home.shownTexts().contains("Add to My List") })

        // VideoDetail.noWatchlist is set on the new page's arguments before it is shown, marking
        // it as a purchased item's page.
        home.navigateToFragment(VideoDetailFragment.newInstance(102).apply { requireArguments().putBoolean("VideoDetail.noWatchlist", true) })
        assertTrue(waitUntil { home.supportFragmentManager.fragments.lastOrNull()?.view?.findViewById<TextView>(R.id.video_detail_title)?.text == "Finding the Key" })
        // With that argument set, the My List control must not be shown.
        assertFalse(home.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.video_detail_my_list).isShown)
    }

    @Test
    fun `without a subscription, play and the comment box lead to the gate`() {
        val home = openFromBrowse(email = "bo@example.com")
        home.findViewById<View>(R.id.video_detail_play).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // An empty player view shows no player was attached before the gate opened.
        assertTrue(home.findViewById<FrameLayout>(R.id.video_player_view).childCount == 0)

        assertTrue(waitUntil { home.shownTexts().contains("Comments") })
        home.tap("Comments")
        val box = home.findViewById<View>(R.id.video_detail_comment_box)
        assertEquals("Subscribe to comment", box.findViewById<EditText>(R.id.comment_box_input).hint)
        // Without a subscription the box shows a subscribe hint and hides the send button. Its
        // click area leads to the gate instead.
        assertFalse(box.findViewById<View>(R.id.send_button).isShown)
        box.findViewById<View>(R.id.click_area).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun `a crew member's name searches for the videos they made, under the collapsed player`() {
        // Opened without playing: from Continue Watching (Browse's first row) it would play full screen.
        val home = launchSignedIn().apply { fetchAndOpenVideo(401) }
        assertTrue(waitUntil { home.shownTexts().contains("Nora Blake") })
        home.tap("Nora Blake")
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Nora Blake", "Harmony Basics")) })
        assertEquals("Nora Blake", home.findViewById<Toolbar>(R.id.toolbar).title)
        // The search results sit under a toolbar titled with the crew member's name, and the
        // page's info container is hidden while they show.
        assertFalse(home.findViewById<View>(R.id.video_info_container).isShown)

        // Closing the search through its menu action brings back the page's info and removes the
        // toolbar from the window.
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_close_metadata_search, 0)
        assertTrue(waitUntil { home.findViewById<View>(R.id.video_info_container).isShown })
        assertTrue(home.findViewById<View>(R.id.toolbar) == null)
    }

    @Test
    fun `comment times read in the largest whole unit they reach, singular for one`() {
        val minute = 60_000L
        // 30 seconds is under a whole minute, so it reads 0 minutes. 90 minutes reads 1 hour. 2
        // days and 5 minutes reads 2 days.
        assertEquals("0 minutes ago", ReadableRelativeTimeSpan.fromMilliseconds(30_000L))
        assertEquals("1 minute ago", ReadableRelativeTimeSpan.fromMilliseconds(minute))
        assertEquals("1 hour ago", ReadableRelativeTimeSpan.fromMilliseconds(90 * minute))
        assertEquals("2 days ago", ReadableRelativeTimeSpan.fromMilliseconds(2 * 24 * 60 * minute + 5 * minute))
        // 360 days still reads 12 months while 400 days reads 1 year, so a year is reached only
        // after more than 360 days.
        assertEquals("12 months ago", ReadableRelativeTimeSpan.fromMilliseconds(360L * 24 * 60 * minute))
        assertEquals("1 year ago", ReadableRelativeTimeSpan.fromMilliseconds(400L * 24 * 60 * minute))
    }
}
