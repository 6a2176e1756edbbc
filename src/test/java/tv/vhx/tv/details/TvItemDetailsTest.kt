/*
 * Robolectric tests of the TV details screen and the TV player. open signs in, issues an app token
 * and stores the e-mail, then launches the TV home. It waits for the customer record and for a
 * card with the title, taps the card, and waits for a visible details fragment showing the given
 * texts. details and player return the topmost visible fragment of their type, or null.
 * savedSeconds reads the play position that the test server stored, so reporting from the player
 * is checked on the server's side.
 */
package tv.vhx.tv.details

import android.content.pm.PackageManager
import android.view.KeyEvent
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import apiserver.PlayState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.player.TvPlaybackViewModel
import tv.vhx.tv.subscription.TvSubscriptionFragment

/**
 * The TV details screen and player, reached as a viewer does: from the explore rows of the TV home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvItemDetailsTest : AppTest() {

    @Before
    fun onTv() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }

    private fun launch(): TvHomeActivity = launchApp() as TvHomeActivity

    /**
     * lastOrNull takes the topmost of several stacked fragments of the same type.
     */
    private val TvHomeActivity.details get() = supportFragmentManager.fragments.lastOrNull { it is TvItemDetailsFragment && it.isVisible }
    private val TvHomeActivity.player get() = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && it.isVisible }

    /** The title of a home card (or featured card) titled [title]; a video's card also names its series, below its own title. */
    private fun TvHomeActivity.card(title: String) = views(window.decorView)
        .firstOrNull { (it.id == R.id.card_title || it.id == R.id.title) && it.isShown && (it as TextView).text == title }

    /**
     * Null when the server holds no play state for the video; the non-null assertion fails if the
     * account is missing.
     */
    private fun savedSeconds(videoId: Long) = server.store.account("ada@example.com")!!.playStates[videoId]?.timecode

    /** Signs in (with the customer's subscription known, as the gate leaves a customer), starts the TV app and opens [title] from the home rows. */
    private fun open(title: String, vararg shows: String, email: String = "ada@example.com"): TvHomeActivity {
        signIn(email)
        issueAppToken()
        preferences.userEmail = email
        val tv = launch()
        // The customer record must be loaded first; whether Start watching plays or opens the gate
        // depends on it, as the subscription test shows.
        assertTrue(waitUntil { preferences.customer != null })
        assertTrue(waitUntil(40) { tv.card(title) != null })
        tap(tv.card(title)!!)
        // The longer wait limit allows the details screen and its texts to arrive.
        assertTrue(waitUntil(40) { tv.details != null && tv.shownTexts().containsAll(shows.toList()) })
        return tv
    }

    @Test
    fun `a video opened from home shows its details, and Start watching plays it and reports the position to the server`() {
        val tv = open("Harmony Basics", "Harmony Basics", "Start watching")
        // The video has no saved position, so only Start watching is offered.
        assertFalse(tv.shownTexts().contains("Resume"))

        tv.tap("Start watching")
        assertTrue(waitUntil { tv.player != null })
        // A positive timecode for video 402 on the server shows the player reported its position
        // while playing.
        assertTrue(waitUntil(30) { (savedSeconds(402) ?: 0) > 0 })
    }

    @Test
    fun `the captions key lists the video's subtitles, and the one picked is kept for that video`() {
        val tv = open("First Rehearsal", "First Rehearsal")
        // Either button works, because which one shows depends on whether the server already holds
        // a position for the video.
        tv.tap(if (tv.shownTexts().contains("Resume")) "Resume" else "Start watching")
        assertTrue(waitUntil { tv.player != null })

        assertTrue(waitUntil {
            // The key is sent again on each retry, because the player may not handle it until it
            // is ready.
            tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPTIONS))
            tv.shownTexts().containsAll(listOf("Subtitles", "None", "English", "Español"))
        })
        tv.tap("Español")
        assertTrue(waitUntil { !tv.shownTexts().contains("None") })
        // The choice is stored per video id: 101 maps to the Español track id "1012".
        assertEquals("1012", preferences.getTextTrackId(101))
    }

    @Test
    fun `without a subscription, Start watching opens the gate in the player's place`() {
        // This account has no subscription, so playback is refused.
        val tv = open("Vocal Warm-ups", "Vocal Warm-ups", "Start watching", email = "bo@example.com")
        tv.tap("Start watching")
        assertTrue(waitUntil { tv.supportFragmentManager.fragments.any { it is TvSubscriptionFragment && it.isVisible } })
        // The gate takes the player's place, so no player fragment is visible.
        assertEquals(null, tv.player)
    }

    @Test
    fun `at a video's end the next one up plays`() {
        // The server's positions are left as they were found, for the other tests
        val states = server.store.account("ada@example.com")!!.playStates
        // Fresh PlayState copies are made, so the saved values stay as found even if the entries
        // in the map change during playback.
        val kept = states.mapValues { PlayState(it.value.timecode, it.value.timestamp) }
        try {
            // Three seconds before its end
            states[101L] = PlayState(1257, 0)
            val tv = open("First Rehearsal", "First Rehearsal")
            tv.tap(if (tv.shownTexts().contains("Resume")) "Resume" else "Start watching")
            assertTrue(waitUntil { tv.player != null })
            val model = ViewModelProvider(tv.player!!).get(TvPlaybackViewModel::class.java)
            // The player stays shown while the view model's current video moves off 101, so the
            // next video plays in the same player.
            assertTrue(waitUntil(40) { model.currentVideoId != 101L && tv.player != null })
        } finally {
            // The finally block restores the positions even when the test fails, so later tests
            // see the server as it was found.
            states.clear()
            states.putAll(kept)
        }
    }

    @Test
    fun `a genre picked under More lists its videos as cards`() {
        val tv = open("First Rehearsal", "First Rehearsal", "More")
        tv.tap("More")
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The chips sit in the dialog's own window, so they are searched from its decor view and
        // not from the activity's.
        val chip = views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.isShown && it.text == "Musical" }
        chip.performClick()
        // A card for a Musical video must appear once the genre is picked.
        assertTrue(waitUntil(40) { tv.shownTexts().contains("Opening Night") })
    }

    @Test
    fun `a series opened from home shows each season's episodes`() {
        val tv = open("Sing Along Stories", "Sing Along Stories")
        assertTrue(waitUntil(40) { tv.shownTexts().containsAll(listOf("Season 1", "First Rehearsal", "Finding the Key")) })
        // Season 2 is checked with its own wait, since its episodes may arrive after the first
        // season's.
        assertTrue(waitUntil(40) { tv.shownTexts().containsAll(listOf("Season 2", "Opening Night")) })
    }
}
