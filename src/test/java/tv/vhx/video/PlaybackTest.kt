/*
 * Tests playback on a subscriber's video page. It covers saving the watched position to the server
 * while playing and on pause, resuming from the saved point, reusing a player that is still
 * loaded, moving to up next at the end, and downloading a video then playing it offline. Each test
 * signs in, opens the video page, clicks play and polls the current player. The server's play
 * states and the app's database persist across tests. So a Before step copies the play states, and
 * an After step restores them and empties the database table.
 */
package tv.vhx.video

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import apiserver.PlayState
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import io.reactivex.Completable
import tv.vhx.AppTest
import tv.vhx.VHXApplication
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.home.HomeActivity
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import java.io.File

/** Playback on the video page of a phone, from "Vocal Warm-ups", which the customer left at 1:00 of its 10:00. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlaybackTest : AppTest() {

    /**
     * This is the account's live play-state map, keyed by video id. Its timecodes are in seconds.
     */
    private val playStates get() = server.store.account("ada@example.com")!!.playStates
    private lateinit var keptPlayStates: Map<Long, PlayState>

    /** The server's play states and the app's database outlive a test: each test leaves the play states as it found them. */
    @Before
    fun keepPlayStates() {
        // Each PlayState is copied into a new object rather than kept by reference. Changes the
        // app makes to the server's entries during a test therefore leave the kept copy intact.
        keptPlayStates = playStates.mapValues { PlayState(it.value.timecode, it.value.timestamp) }
    }

    @After
    fun restorePlayStates() {
        // The map is cleared and refilled in place, so the server keeps the same map object.
        playStates.clear()
        playStates.putAll(keptPlayStates)
        // The delete runs on the io scheduler, and blockingAwait holds the test until it finishes.
        // The next test therefore starts with no saved positions in the database.
        Completable.fromAction { VHXApplication.database.playStates().deleteAll() }.subscribeOn(Schedulers.io()).blockingAwait()
    }

    /**
     * Returns null when the server holds no state for the video.
     */
    private fun savedSeconds(videoId: Long) = playStates[videoId]?.timecode

    /** Signs in (with the customer's subscription known), starts the app and opens the video's page. */
    private fun open(): HomeActivity = launchSignedIn().apply { openPage() }

    private fun HomeActivity.openPage() {
        fetchAndOpenVideo(401)
        assertTrue(waitUntil { findViewById<TextView>(R.id.video_detail_title)?.text == "Vocal Warm-ups" })
    }

    private fun HomeActivity.play() {
        findViewById<View>(R.id.video_detail_play).performClick()
        assertTrue(waitUntil { currentPlayer?.isPlaying == true })
    }

    @Test
    fun `the watched position goes to the server while the video plays and when it is paused`() {
        val home = open()
        home.play()
        // The saved position starts at 60 seconds, so any other value shows the app reported
        // progress during playback. The longer wait of 40 gives the periodic save time to happen.
        assertTrue(waitUntil(40) { savedSeconds(401) != 60L })
        home.tap("Pause")
        // The player counts milliseconds and the server counts seconds. Integer division makes
        // them comparable: a position of 75_400 ms must have been saved as 75.
        assertTrue(waitUntil { savedSeconds(401) == home.currentPlayer!!.currentTimecode / 1000 })
    }

    @Test
    fun `a video starts where the viewer left it`() {
        val home = open()
        home.play()
        // 60_000 ms is the 1:00 saved for this video. Any position at or past it shows playback
        // resumed rather than restarting from 0.
        assertTrue(home.currentPlayer!!.currentTimecode >= 60_000)
    }

    @Test
    fun `reopening the video that is still loaded plays it`() {
        val home = open()
        home.play()
        // The player is kept here so the reopened page's player can be compared with it.
        val player = home.currentPlayer
        home.onBackPressed()
        // Leaving the page must pause the player and remove the detail title from the window.
        assertTrue(waitUntil { player?.isPlaying == false && home.findViewById<View>(R.id.video_detail_title) == null })
        home.openPage()
        home.play()
        // assertSame checks identity: the reopened page must reuse the same player instance, not
        // build a new one.
        assertSame(player, home.currentPlayer)
    }

    @Test
    fun `at a video's end the videos up next are offered, and the first plays`() {
        val home = open()
        assertTrue(waitUntil { home.shownTexts().contains("First Rehearsal") })
        home.play()
        // 599_000 ms is one second before the 600-second end, so the end is reached quickly.
        home.currentPlayer!!.seekToTime(599_000)
        assertTrue(waitUntil {
            // The up-next video opens as a new VideoDetailFragment on top of the stack, so only
            // the last one is checked.
            home.supportFragmentManager.fragments.filterIsInstance<VideoDetailFragment>().last()
                .view?.findViewById<TextView>(R.id.video_detail_title)?.text == "First Rehearsal" && home.currentPlayer?.isPlaying == true
        })
        assertTrue(home.findViewById<View>(R.id.video_up_next).isShown)
        // Once the video has ended, the saved position is its full length of 600 seconds.
        assertEquals(600L, savedSeconds(401))
    }

    @Test
    fun `a downloaded video is stored with its size and plays offline for its whole length`() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val home = open()
        // With no active network, the enqueued download has to wait, and the next wait sees it as
        // WAITING_CONNECTION.
        connectivity.setActiveNetworkInfo(null)
        DLManager.enqueue(401)
        val stored = { offlineContentApi.get(401).subscribeOn(Schedulers.io()).blockingGet() }
        // The lookup fails until the record exists. runCatching turns that failure into false, so
        // the wait keeps polling.
        assertTrue(waitUntil { runCatching { stored().status == DownloadStatus.WAITING_CONNECTION }.getOrDefault(false) })
        // Each test has a files folder of its own, where the app makes the download folder only once a process.
        File(stored().path!!).parentFile!!.mkdirs()
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // A connected Wi-Fi network is set first, then onResume lets the waiting download start.
        DLManager.onResume()
        assertTrue(waitUntil(30) { stored().status == DownloadStatus.COMPLETED })
        // The download counts as whole only when current bytes are above zero and equal the total.
        assertTrue(stored().currentBytes > 0 && stored().totalBytes == stored().currentBytes)

        home.play()
        // A URL inside the download directory shows the player uses the local file.
        assertTrue(home.currentPlayer!!.playbackInfo.videoUrl!!.contains(DLManager.DOWNLOAD_DIRECTORY))
        assertEquals(600_000L, home.currentPlayer!!.videoDuration)
        // Passing 61_000 ms, one second past the resume point, shows the local file actually
        // plays.
        assertTrue(waitUntil { home.currentPlayer!!.currentTimecode > 61_000 && home.currentPlayer!!.isPlaying })
        DLManager.cancelSync(401)
        // After cancelSync the lookup throws, and that failure is the condition the wait looks
        // for: the record is gone.
        assertTrue(waitUntil { runCatching { stored() }.isFailure })
    }
}
