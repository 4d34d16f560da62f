package com.elvodex.tv.ui.vod

import android.app.Application
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.ui.player.PlayerTestApp
import com.elvodex.tv.ui.series.SeriesPlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnDemandPlayerTest {
    private lateinit var app: PlayerTestApp

    @Before
    fun setUp() {
        app = PlayerTestApp(StubServer.start(0))
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun moviePlaysItsUrlAndReleasePostsTheCleanupToTheMediaHost() {
        runBlocking { app.playlists.refreshVodStreams().getOrThrow() }
        val viewModel = app.kit.get<VodPlayerViewModel>()
        viewModel.prepareAndPlay(app.ctx, "201")
        assertTrue(app.idleUntil { app.requested("GET /api/v1/vod/movies/201/play?hls=1") })
        assertEquals("Night Run", viewModel.uiState.value.title)

        viewModel.releasePlayer()
        assertTrue(app.idleUntil { app.requested("POST /api/v1/vod/cleanup-hls", "\"content_type\":\"movie\"", "\"content_id\":\"201\"") })
        assertNull(PlayerManager.fullscreenPlayer.value)
    }

    @Test
    fun afterAnEpisodeTheNextInSeasonOrderPlaysAndTheLastHasNone() {
        runBlocking { app.playlists.refreshSeriesStreams().getOrThrow(); app.playlists.refreshSeriesInfo().getOrThrow() }
        val viewModel = app.kit.get<SeriesPlayerViewModel>()
        viewModel.prepareAndPlay(app.ctx, "301", "3003")
        assertTrue(app.idleUntil { viewModel.uiState.value.title == "Fog Line" })
        // Season 1 ends with episode 3; season 2 episode 1 follows.
        assertEquals("3004", viewModel.uiState.value.nextEpisodeId)
        val episodePlayer = PlayerManager.fullscreenPlayer.value

        viewModel.playNextEpisode(app.ctx)
        assertTrue(app.idleUntil { viewModel.uiState.value.title == "New Harbor" })
        assertTrue(app.idleUntil { app.requested("GET /api/v1/vod/episodes/3004/play") })
        // The next episode is the one on screen, not the one before it.
        assertNotSame(episodePlayer, PlayerManager.fullscreenPlayer.value)
        assertEquals("3005", viewModel.uiState.value.nextEpisodeId)

        viewModel.playNextEpisode(app.ctx)
        assertTrue(app.idleUntil { viewModel.uiState.value.title == "Undertow" })
        assertNull(viewModel.uiState.value.nextEpisodeId)

        viewModel.releasePlayer()
        assertTrue(app.idleUntil { app.requested("POST /api/v1/vod/cleanup-hls", "\"content_type\":\"episode\"", "3005") })
    }
}
