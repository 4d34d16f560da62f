package com.elvodex.tv.ui

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.elvodex.tv.data.datastore.PlaybackMode
import com.elvodex.tv.ui.settings.SettingsScreen
import com.elvodex.tv.ui.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.compose.KoinContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule
    val chain = withComponentActivity(compose)
    private lateinit var stub: StubServer
    private lateinit var graph: ScreensTestGraph

    @Before
    fun setUp() {
        stub = StubServer.start(0)
        System.setProperty("release.api.base.url", stub.baseUrl())
        graph = ScreensTestGraph(stub)
        // SettingsScreen resolves the UpdateViewModel of its update item and dialog through Koin.
        startKoin { modules(module { viewModel { graph.updateViewModel() } }) }
    }

    @After
    fun tearDown() {
        stopKoin()
        graph.close()
        stub.stop()
        System.clearProperty("release.api.base.url")
    }

    private fun showSettings(): SettingsViewModel {
        val vm = graph.settingsViewModel()
        compose.setContent { KoinContext { SettingsScreen(viewModel = vm) } }
        compose.mainClock.advanceTimeBy(500)
        return vm
    }

    private fun press(keys: List<Key>) = keys.forEach { key ->
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.mainClock.advanceTimeBy(200)
    }

    @Test
    fun playbackModeAndOverlayTimeoutChosenWithTheDpadAreStoredAndReadBack() {
        showSettings()
        // Down to "Playback Mode", centre opens it on its first option, Down twice, centre picks.
        press(listOf(Key.DirectionDown, Key.DirectionCenter, Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        // Up to "Overlay Info Timeout", centre opens it on 3 seconds, Down, centre picks 4.
        press(listOf(Key.DirectionUp, Key.DirectionCenter, Key.DirectionDown, Key.DirectionCenter))
        compose.waitFor { runBlocking { graph.playerPreferences.overlayDurationSeconds.first() } == 4 }
        assertEquals(PlaybackMode.FAST, runBlocking { graph.playerPreferences.playbackPreferences.first().playbackMode })
        val reread = graph.settingsViewModel()
        compose.waitFor { reread.uiState.value.playbackMode == PlaybackMode.FAST && reread.uiState.value.overlayDurationSeconds == 4 }
    }

    @Test
    fun checkForUpdatesWithTheDpadShowsTheUpdateFromTheReleaseHost() {
        showSettings()
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        compose.waitFor { compose.onAllNodes(hasText("Version 2.0")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun logoutClearsTheSavedCredentialsAndSignalsTheLoggedOutState() {
        runBlocking {
            graph.authRepository.login("alice", "alice-pass")
            graph.lastPlayed.saveLastPlayedChannelId("101")
        }
        val vm = showSettings()
        // Logout is the fourth item.
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        compose.waitFor { vm.loggedOut.value }
        assertNull(runBlocking { graph.authRepository.credentials.first() })
        assertNull(runBlocking { graph.lastPlayed.getLastPlayedChannelId() })
        assertEquals(0, runBlocking { graph.playlistRepository.getLiveStreamsCount() })
    }
}
