package com.elvodex.tv.ui

import android.app.Application
import com.elvodex.tv.ui.splash.SplashNavigationEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplashViewModelTest {
    private lateinit var stub: StubServer
    private lateinit var graph: ScreensTestGraph
    private val collector = CoroutineScope(Dispatchers.IO)

    @Before
    fun setUp() {
        stub = StubServer.start(0)
        graph = ScreensTestGraph(stub)
    }

    @After
    fun tearDown() {
        collector.cancel()
        graph.close()
        stub.stop()
    }

    private fun firstEvent(): SplashNavigationEvent {
        val vm = graph.splashViewModel()
        val events = Collections.synchronizedList(mutableListOf<SplashNavigationEvent>())
        collector.launch { vm.navigationEvent.collect { events += it } }
        return awaitValue(read = { events.firstOrNull() }) { it != null }!!
    }

    @Test
    fun returningUserWithCachedChannelsResumesTheLastChannelAndANewUserGoesToLogin() {
        assertEquals(SplashNavigationEvent.NavigateToLogin, firstEvent())

        runBlocking {
            graph.authRepository.login("alice", "alice-pass")
            graph.playlistRepository.refreshLiveCategories()
            graph.playlistRepository.refreshLiveStreams()
            graph.lastPlayed.saveLastPlayedChannelId("102")
        }
        assertEquals(SplashNavigationEvent.NavigateToPlayer("102"), firstEvent())
    }
}
