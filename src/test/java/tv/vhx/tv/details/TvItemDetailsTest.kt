package tv.vhx.tv.details

import android.content.pm.PackageManager
import android.view.KeyEvent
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
import tv.vhx.AppTest
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment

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

    private val TvHomeActivity.details get() = supportFragmentManager.fragments.lastOrNull { it is TvItemDetailsFragment && it.isVisible }
    private val TvHomeActivity.player get() = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && it.isVisible }

    private fun savedSeconds(videoId: Long) = server.store.account("ada@example.com")!!.playStates[videoId]?.timecode

    /** Signs in, starts the TV app and opens [title] from the home rows. */
    private fun open(title: String, vararg shows: String): TvHomeActivity {
        signIn()
        val tv = launch()
        assertTrue(waitUntil(40) { tv.shownTexts().contains(title) })
        tv.tap(title)
        assertTrue(waitUntil(40) { tv.details != null && tv.shownTexts().containsAll(shows.toList()) })
        return tv
    }

    @Test
    fun `a video opened from home shows its details, and Start watching plays it and reports the position to the server`() {
        val tv = open("Harmony Basics", "Harmony Basics", "Start watching")
        assertFalse(tv.shownTexts().contains("Resume"))

        tv.tap("Start watching")
        assertTrue(waitUntil { tv.player != null })
        assertTrue(waitUntil(30) { (savedSeconds(402) ?: 0) > 0 })
    }

    @Test
    fun `the captions key lists the video's subtitles, and the one picked is kept for that video`() {
        val tv = open("First Rehearsal", "First Rehearsal")
        tv.tap(if (tv.shownTexts().contains("Resume")) "Resume" else "Start watching")
        assertTrue(waitUntil { tv.player != null })

        assertTrue(waitUntil {
            tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPTIONS))
            tv.shownTexts().containsAll(listOf("Subtitles", "None", "English", "Español"))
        })
        tv.tap("Español")
        assertTrue(waitUntil { !tv.shownTexts().contains("None") })
        assertEquals("1012", preferences.getTextTrackId(101))
    }

    @Test
    fun `a series opened from home shows each season's episodes`() {
        val tv = open("Sing Along Stories", "Sing Along Stories")
        assertTrue(waitUntil(40) { tv.shownTexts().containsAll(listOf("Season 1", "First Rehearsal", "Finding the Key")) })
        assertTrue(waitUntil(40) { tv.shownTexts().containsAll(listOf("Season 2", "Opening Night")) })
    }
}
