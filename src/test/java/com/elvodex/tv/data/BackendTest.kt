package com.elvodex.tv.data

import android.app.Application
import com.elvodex.tv.data.api.UrlBuilder
import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import com.elvodex.tv.data.realtime.RealtimeClient
import com.elvodex.tv.data.realtime.RealtimeEvent
import com.elvodex.tv.data.repository.PlaylistRepository
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendTest {
    private val kit = DataLayerKit().apply { saveAlice() }
    private val playlists = kit.get<PlaylistRepository>()

    @After
    fun tearDown() = kit.close()

    @Test
    fun changeAddedOnTheServerReachesTheEventsAsAMessageOfItsType() = runBlocking(Dispatchers.IO) {
        assertTrue(playlists.startRealtimeForCurrentUser())
        val message = async(start = CoroutineStart.UNDISPATCHED) {
            playlists.realtimeEvents.first { it is RealtimeEvent.Message } as RealtimeEvent.Message
        }
        kit.stub.addChange(
            "11", "channel_updated",
            mapOf("action" to "update", "channel_id" to "101", "channel_data" to mapOf("id" to "101", "name" to "News One HD"))
        )
        playlists.pollRealtimeOnce()

        val received = withTimeout(10_000) { message.await() }
        assertEquals("channel_updated", received.type)
        assertTrue(received.rawPayload, received.rawPayload.contains("\"channel_id\":\"101\""))
        assertTrue(received.rawPayload.contains("\"name\":\"News One HD\""))
    }

    @Test
    fun unreachableFeedReportsAnError() = runBlocking(Dispatchers.IO) {
        val client = kit.get<RealtimeClient>()
        val events = async(start = CoroutineStart.UNDISPATCHED) { client.events.take(1).toList() }
        client.start("999", null, null, null)
        try {
            assertTrue(withTimeout(10_000) { events.await() }.single() is RealtimeEvent.Error)
        } finally {
            client.stop()
        }
    }

    @Test
    fun fastRefreshLoadsTheLiveSnapshotStartsRealtimeAndLeavesVodAndSeriesToLoad() = runBlocking(Dispatchers.IO) {
        val connected = async(start = CoroutineStart.UNDISPATCHED) {
            playlists.realtimeEvents.first { it is RealtimeEvent.Connected }
        }
        assertTrue(playlists.refreshAllPlaylistsFast().isSuccess)
        withTimeout(10_000) { connected.await() }

        assertEquals(7, playlists.getLiveStreamsCount())
        assertEquals(listOf("1", "2", "3"), kit.db.liveCategoryDao().getAllCategories().first().sortedBy { it.order }.map { it.categoryId })
        assertEquals(30, kit.db.epgEntryDao().getEntriesCount())
        assertTrue(kit.stub.requests().any { it.startsWith("GET /api/v1/playlists/11/snapshot") })
        assertEquals(emptyList<String>(), kit.providerCalls())
        val stamps = kit.get<CacheTimestampDataStore>()
        assertNotNull(stamps.getLiveStreamsLastUpdate())
        assertNull(stamps.getVodStreamsLastUpdate())
        assertNull(stamps.getSeriesStreamsLastUpdate())
    }

    @Test
    fun liveUrlsBuiltOnAMediaBaseWithATrailingSlashAreServed() {
        val url = UrlBuilder.getLiveStreamUrl("alice", "alice-pass", "101")
        assertEquals(kit.stub.baseUrl() + "live/alice/alice-pass/101", url)
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            assertEquals(200, response.code)
            assertTrue(response.body!!.string().startsWith("#EXTM3U"))
        }
    }
}
