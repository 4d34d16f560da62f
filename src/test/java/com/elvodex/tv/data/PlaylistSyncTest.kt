/*
 * Tests playlist and EPG syncing against the stub's catalogue. Repositories come from a fresh
 * DataLayerKit with alice's credentials already stored. The workers are built through the app's
 * SyncWorkerFactory, so they share those repositories and the in-memory database. The tests
 * compare stored counts with the provider calls the stub logged, check that workers make no calls
 * while the cache is fresh, and check that missing credentials give a retry.
 */
package com.elvodex.tv.data

import android.app.Application
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.EpgSyncWorker
import com.elvodex.tv.data.sync.PlaylistSyncWorker
import com.elvodex.tv.data.sync.SyncWorkerFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaylistSyncTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own kit, already
     * logged in as alice.
     */
    private val kit = DataLayerKit().apply { saveAlice() }
    private val playlists = kit.get<PlaylistRepository>()
    private val epg = kit.get<EpgRepository>()
    private val cacheManager = kit.get<CacheManager>()
    /**
     * Built by hand from the kit's objects, so a worker writes to the same database the assertions
     * read.
     */
    private val factory = SyncWorkerFactory(playlists, epg, cacheManager, kit.context)

    @After
    fun tearDown() = kit.close()

    /**
     * Builds the worker with the given tags and runs it once, blocking on the result through
     * get().
     */
    private inline fun <reified W : ListenableWorker> runWorker(vararg tags: String) =
        TestListenableWorkerBuilder<W>(kit.context).setWorkerFactory(factory).setTags(tags.toList()).build()
            .startWork().get()

    @Test
    fun fullRefreshFillsTheCatalogueAndEpgThenWorkersSkipInsideTheFreshWindow() = runBlocking {
        assertTrue(playlists.refreshAllPlaylists().isSuccess)
        assertTrue(epg.refreshEpg().isSuccess)

        assertEquals(3, playlists.getLiveCategoriesCount())
        assertEquals(7, playlists.getLiveStreamsCount())
        assertEquals("News", kit.db.liveCategoryDao().getCategoryById("1")?.categoryName)
        assertEquals(4, kit.db.vodStreamDao().getStreamsCount())
        assertEquals(4, kit.db.vodInfoDao().getAllStreamIds().size)
        assertNotNull(playlists.getVodInfo("201")?.plot)
        assertTrue(playlists.hasVodData() && playlists.hasSeriesData())
        // Series 301 holds five episodes: three in season 1, then two in season 2, in that order.
        assertEquals(listOf(1, 1, 1, 2, 2), playlists.getSeriesEpisodes("301").map { it.seasonNumber })
        assertEquals("Flat Share", playlists.getSeriesInfo("302")?.name)
        // Series 304's info answers 404, so the series is dropped locally.
        assertNull(playlists.getSeriesById("304"))
        // Three series remain stored: the four listed, minus 304, which was dropped.
        assertEquals(3, kit.db.seriesStreamDao().getStreamsCount())

        // The guide is stored in epoch seconds and found for the current moment.
        val now = System.currentTimeMillis() / 1000
        // The !! fails the test if no programme on "news.one" covers the current second.
        val current = epg.getCurrentProgram("news.one")!!
        assertTrue(current.startTimestamp <= now && now < current.stopTimestamp)
        assertEquals(30, kit.db.epgEntryDao().getEntriesCount())

        // Both refreshes have just run, so nothing is due. The workers below must add no provider
        // request, and the unchanged call count shows this, even for the EPG worker tagged as
        // immediate.
        assertFalse(cacheManager.shouldRefreshPlaylist())
        assertFalse(cacheManager.shouldRefreshEpg())
        val calls = kit.providerCalls().size
        assertEquals(ListenableWorker.Result.success(), runWorker<PlaylistSyncWorker>())
        assertEquals(ListenableWorker.Result.success(), runWorker<EpgSyncWorker>("epg_sync_immediate"))
        assertEquals(calls, kit.providerCalls().size)
    }

    @Test
    fun immediatePlaylistWorkerRefreshesEverySectionThroughTheAppsFactory() = runBlocking {
        // On a fresh cache this single pass makes the six list calls, and the set shows no info or
        // EPG request.
        assertEquals(ListenableWorker.Result.success(), runWorker<PlaylistSyncWorker>("playlist_sync_immediate"))

        assertEquals(
            setOf("get_live_categories", "get_live_streams", "get_vod_categories", "get_vod_streams",
                "get_series_categories", "get_series"),
            kit.providerCalls().toSet()
        )
        assertEquals(7, playlists.getLiveStreamsCount())
        // Four series here against three after the full refresh: no get_series_info call was made,
        // so 304 is not dropped.
        assertEquals(4, kit.db.seriesStreamDao().getStreamsCount())
    }

    @Test
    fun workersWithoutCredentialsAskForARetry() {
        // This removes what saveAlice stored. Both workers, the EPG one untagged, then report
        // retry rather than failure.
        runBlocking { kit.get<CredentialsDataStore>().clearCredentials() }
        assertEquals(ListenableWorker.Result.retry(), runWorker<PlaylistSyncWorker>("playlist_sync_immediate"))
        assertEquals(ListenableWorker.Result.retry(), runWorker<EpgSyncWorker>())
    }
}
