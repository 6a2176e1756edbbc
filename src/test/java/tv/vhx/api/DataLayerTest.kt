/*
 * Tests the app's data layer without its screens: the product client against the in-process stub
 * server, Room storage, token refresh, search, the database migration and the analytics cache.
 * Tests that reach the server sign in through AppTest first. Each Rx result is then blocked on
 * (blockingGet, blockingAwait, blockingLast), so the assertions run on the test thread once the
 * value is in. The migration test builds Room databases of its own with the app's migrations, read
 * by reflection, and leaves the app's own database alone.
 */
package tv.vhx.api

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.AppTest
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.local.AnalyticsEventCacheManager
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.local.VimeoOttDatabase
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.branded.BrandedManager

@RunWith(RobolectricTestRunner::class)
class DataLayerTest : AppTest() {

    /**
     * A getter, so each use builds the client for the current branded product and no client is
     * kept from an earlier test.
     */
    private val product get() = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())

    @Test
    fun `browse rows and a row's items come from the server, are stored in Room and read back`() {
        signIn()
        // Page 1 of the Browse rows; the names and their order come from the stub server's data.
        val rows = product.items(1).blockingGet().items
        assertEquals(listOf("Continue Watching", "Featured", "My List", "Classics", "Warm-up Picks"), rows.map { it.name })

        val classics = rows.first { it.name == "Classics" }
        // blockingLast waits for the stream to end and checks only its last emission, so any
        // earlier emission the stream may give is not the one compared.
        val items = product.collection(classics).items().blockingLast().items
        assertEquals(listOf("The Last Chorus", "Vocal Warm-ups", "Harmony Basics"), items.map { it.name })
        // Read on the io scheduler, because the test thread is Robolectric's main thread and Room
        // rejects queries there unless they are allowed; in AppTest that scheduler is this test's
        // own thread pool.
        val stored = VimeoOTTLocalStorage.withProduct(product.product).collection(classics).items().subscribeOn(Schedulers.io()).blockingGet()
        // Ids are compared in order, so the stored rows must match what was fetched one for one,
        // in the same sequence.
        assertEquals(items.map { it.id }, stored.map { it.id })
    }

    @Test
    fun `a video's details come with its play state`() {
        signIn()
        val video = product.video(102L).get(true).blockingGet()
        assertEquals("Finding the Key", video.name)
        // The 300 s is the position the stub server holds for video 102.
        assertEquals(300L, product.video(video).playState().blockingGet().timeCodeInSeconds)
    }

    @Test
    fun `watch list add and remove`() {
        signIn()
        val myList = product.myListManager
        val video = product.video(103L).get(true).blockingGet()
        // blockingAwait waits for the Completable, so the list read below sees the add.
        myList.addToWatchlist(video, null, Screen.VIDEO_DETAIL).blockingAwait()
        assertTrue(myList.fetchMyListItems(1).blockingGet().items.any { it.id == 103L })
        myList.removeFromWatchlist(video, null, Screen.VIDEO_DETAIL).blockingAwait()
        assertFalse(myList.fetchMyListItems(1).blockingGet().items.any { it.id == 103L })
    }

    @Test
    fun `a refused access token is answered by one refresh, and a refused refresh token is signalled`() {
        signIn()
        val before = preferences.privateOAuthToken
        preferences.invalidateTokens()
        assertEquals("Finding the Key", product.video(102L).get(true).blockingGet().name)
        val refreshed = preferences.privateOAuthToken
        assertNotEquals(before.accessToken, refreshed.accessToken)
        assertNotEquals(before.refreshToken, refreshed.refreshToken)

        // Neither value was issued by the server, so the request is refused and the refresh it
        // leads to is refused too.
        preferences.privateOAuthToken = refreshed.copy(accessToken = "expired", refreshToken = "unknown")
        // The failure itself is expected and ignored; only what it leaves behind is checked.
        runCatching { product.video(103L).get(true).blockingGet() }
        // The refusal arrives through LiveData on the main looper, which waitUntil runs, so a
        // direct read here could still be empty.
        assertTrue(waitUntil { RestClient.getInvalidRefreshTokenLiveData().value == "invalid_token" })
        assertEquals("invalid_token", preferences.privateOAuthToken.refreshToken)
    }

    @Test
    fun `search and metadata search filter by their query`() {
        signIn()
        assertEquals(listOf("Opening Night"), product.searchForVideos("opening").blockingGet().items.map { it.name })
        assertEquals(listOf("The Last Chorus"), product.searchCollections("chorus").blockingGet().items.map { it.name })
        // The four-argument form with only its third argument set searches by metadata; ids are
        // compared as a set, so their order is not part of the check.
        assertEquals(setOf(401L, 402L), product.searchForVideos(null, null, "lessons", null).blockingGet().items.map { it.id }.toSet())
    }

    @Test
    fun `the database opens at version 12, and a version 11 file migrates to it keeping its downloads`() {
        // The app's own database, opened by VHXApplication, must already be at the current
        // version.
        assertEquals(12, VHXApplication.database.openHelper.writableDatabase.version)

        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath("v11.db").apply { parentFile!!.mkdirs() }
        // Room first creates the file at version 12 and stores one paused download, then closes it
        // so that the raw connection below has the file to itself.
        open("v11.db").apply { offlineVideos().save(OfflineVideo().apply { id = 5; status = DownloadStatus.PAUSED }); close() }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // video_events as version 11 has it, before Migration_11_to_12 adds its columns
            it.execSQL("DROP TABLE video_events")
            it.execSQL("CREATE TABLE video_events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp INTEGER NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, platformId INTEGER NOT NULL, userId TEXT, deviceId TEXT NOT NULL, sessionId TEXT NOT NULL, device TEXT NOT NULL, platform TEXT NOT NULL, platformVersion TEXT NOT NULL, seconds INTEGER, videoId INTEGER, currentSrc TEXT NOT NULL, currentType TEXT NOT NULL, currentSubtitle TEXT NOT NULL, timecode INTEGER NOT NULL, duration INTEGER NOT NULL, isDrm INTEGER NOT NULL, isFullscreen INTEGER NOT NULL, isLive INTEGER NOT NULL, isTrailer INTEGER NOT NULL, isChromecast INTEGER NOT NULL)")
            // Only videoId 101 in this row is checked after the migration; the other values just
            // satisfy the NOT NULL columns.
            it.execSQL("INSERT INTO video_events VALUES (1, 1, 'n', 'video', 0, NULL, 'd', 's', 'dev', 'p', 'v', NULL, 101, '', '', '', 1, 2, 0, 0, 0, 0, 0)")
            // Setting the user version to 11 makes the next Room open run the migrations from 11
            // to 12 on this file.
            it.version = 11
        }
        // This open runs the migration; the downloads row and the old event row must both survive
        // it.
        val database = open("v11.db")
        assertEquals(12, database.openHelper.readableDatabase.version)
        assertEquals(DownloadStatus.PAUSED, database.offlineVideos().get(5).blockingGet().status)
        assertEquals(101L, database.analyticsVideoEvents().latest().blockingGet().videoId)
        database.close()
    }

    @Test
    fun `an analytics event is cached in Room`() {
        AnalyticsClient.sendEvent(PlatformEventType.SCREEN, Screen.BROWSE)
        assertTrue(waitUntil {
            // An error, such as nothing being cached yet, counts as not yet, so waitUntil keeps
            // polling instead of failing.
            runCatching { AnalyticsEventCacheManager.getLatestCachedPlatformEvent().subscribeOn(Schedulers.io()).blockingGet().screenName == "browse" }
                .getOrDefault(false)
        })
    }

    /**
     * Builds a Room database file under name with the migrations that VimeoOttDatabase holds in
     * its static migrations field (hence get(null)). It allows main-thread queries because the
     * DAOs are called straight from the test thread.
     */
    private fun open(name: String): VimeoOttDatabase {
        @Suppress("UNCHECKED_CAST")
        val migrations = VimeoOttDatabase::class.java.getDeclaredField("migrations").apply { isAccessible = true }
            .get(null) as Array<androidx.room.migration.Migration>
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), VimeoOttDatabase::class.java, name)
            .addMigrations(*migrations).allowMainThreadQueries().build()
    }
}
