/*
 * Checks where SplashViewModel sends the user, using a fresh view model for each check. firstEvent
 * collects navigationEvent on an IO scope into a synchronized list and waits through awaitValue,
 * which keeps the main looper turning, until the first event arrives. Without a stored login the
 * event goes to login. With a login, cached live channels and a saved last channel, it goes to the
 * player on that channel. tearDown cancels all collectors.
 */
package com.elvodex.tv.ui

import android.app.Application
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.splash.SplashNavigationEvent
import com.elvodex.tv.ui.splash.SplashViewModel
import java.util.Collections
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplashViewModelTest {
    private lateinit var stub: StubServer
    private lateinit var kit: DataLayerKit
    /**
     * Collection runs off the test thread, because awaitValue holds that thread while it turns the
     * main looper.
     */
    private val collector = CoroutineScope(Dispatchers.IO)

    @Before
    fun setUp() {
        stub = StubServer.start(0)
        kit = DataLayerKit(stub)
    }

    @After
    fun tearDown() {
        collector.cancel()
        kit.close()
    }

    private fun firstEvent(): SplashNavigationEvent {
        val vm = kit.get<SplashViewModel>()
        // Synchronized because the collector appends from an IO thread while the test thread
        // reads.
        val events = Collections.synchronizedList(mutableListOf<SplashNavigationEvent>())
        collector.launch { vm.navigationEvent.collect { events += it } }
        return awaitValue(read = { events.firstOrNull() }) { it != null }!!
    }

    @Test
    fun returningUserWithCachedChannelsResumesTheLastChannelAndANewUserGoesToLogin() {
        // Nothing is stored yet at this point.
        assertEquals(SplashNavigationEvent.NavigateToLogin, firstEvent())

        runBlocking {
            kit.get<AuthRepository>().login("alice", "alice-pass")
            kit.get<PlaylistRepository>().refreshLiveCategories()
            kit.get<PlaylistRepository>().refreshLiveStreams()
            kit.get<LastPlayedChannelDataStore>().saveLastPlayedChannelId("102")
        }
        assertEquals(SplashNavigationEvent.NavigateToPlayer("102"), firstEvent())
    }
}
