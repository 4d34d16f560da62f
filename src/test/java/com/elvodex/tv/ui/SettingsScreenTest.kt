/*
 * Drives SettingsScreen with D-pad keys and checks the results in the data stores and the stub's
 * log. The kit's Koin application is also started globally so that KoinContext can resolve what
 * the screen looks up itself; tearDown stops it after the kit closes. The key sequences depend on
 * the item order: Overlay Info Timeout first, Playback Mode second, the update check third, Logout
 * fourth.
 */
package com.elvodex.tv.ui

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlaybackMode
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.settings.SettingsScreen
import com.elvodex.tv.ui.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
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
    private lateinit var kit: DataLayerKit

    @Before
    fun setUp() {
        stub = StubServer.start(0)
        kit = DataLayerKit(stub)
        // SettingsScreen resolves the UpdateViewModel of its update item and dialog through Koin.
        startKoin(kit.application)
    }

    @After
    fun tearDown() {
        kit.close()
        // stopKoin clears the global context; otherwise the next test's startKoin would find an
        // application already started.
        stopKoin()
    }

    private fun showSettings(): SettingsViewModel {
        val vm = kit.get<SettingsViewModel>()
        // KoinContext exposes the globally started application to composables that resolve their
        // own dependencies.
        compose.setContent { KoinContext { SettingsScreen(viewModel = vm) } }
        // Half a second of main-clock time lets the first composition settle before any key is
        // sent.
        compose.mainClock.advanceTimeBy(500)
        return vm
    }

    /**
     * target is evaluated again for every key, because the node to send to can change between
     * presses.
     */
    private fun press(keys: List<Key>, target: () -> SemanticsNodeInteraction = { compose.onRoot() }) = keys.forEach { key ->
        target().performKeyInput { pressKey(key) }
        // 200 ms of main-clock time after each key, before the next one is sent.
        compose.mainClock.advanceTimeBy(200)
    }

    @Test
    fun playbackModeAndOverlayTimeoutChosenWithTheDpadAreStoredAndReadBack() {
        showSettings()
        // Down to "Playback Mode", centre opens it on its first option, Down twice, centre picks.
        press(listOf(Key.DirectionDown, Key.DirectionCenter, Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        // Up to "Overlay Info Timeout", centre opens it on 3 seconds, Down, centre picks 4.
        press(listOf(Key.DirectionUp, Key.DirectionCenter, Key.DirectionDown, Key.DirectionCenter))
        // Polls the stored timeout until it reads 4; the playback mode chosen earlier is checked
        // once afterwards.
        compose.waitFor { runBlocking { kit.get<PlayerPreferencesDataStore>().overlayDurationSeconds.first() } == 4 }
        // Two Downs from the first option land on FAST.
        assertEquals(PlaybackMode.FAST, runBlocking { kit.get<PlayerPreferencesDataStore>().playbackPreferences.first().playbackMode })
        // The view model resolved again must report both values as well.
        val reread = kit.get<SettingsViewModel>()
        compose.waitFor { reread.uiState.value.playbackMode == PlaybackMode.FAST && reread.uiState.value.overlayDurationSeconds == 4 }
    }

    @Test
    fun checkForUpdatesWithTheDpadShowsTheUpdateAndLaterClosesItWithNothingDownloaded() {
        showSettings()
        // The third item checks for updates, and the stub's release host offers version 2.0.
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        compose.waitFor { compose.onAllNodes(hasText("Version 2.0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Update").assertIsDisplayed()
        compose.onNodeWithText("Later").assertIsDisplayed()
        // The dialog is a second window: keys go to it, where Update has focus. Right moves to Later.
        press(listOf(Key.DirectionRight, Key.DirectionCenter)) { compose.onNode(isFocused() and hasAnyAncestor(isDialog())) }
        // Later closes the dialog, so its version text goes away.
        compose.waitFor { compose.onAllNodes(hasText("Version 2.0")).fetchSemanticsNodes().isEmpty() }
        // No request reached the release download path, so nothing was downloaded.
        assertTrue(stub.requests().none { it.startsWith("GET /releases/") })
    }

    @Test
    fun logoutClearsTheSavedCredentialsAndSignalsTheLoggedOutState() {
        // A login and a last channel are stored first, so that logout has something to clear.
        runBlocking {
            kit.get<AuthRepository>().login("alice", "alice-pass")
            kit.get<LastPlayedChannelDataStore>().saveLastPlayedChannelId("101")
        }
        val vm = showSettings()
        // Logout is the fourth item.
        press(listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionDown, Key.DirectionCenter))
        compose.waitFor { vm.loggedOut.value }
        assertNull(runBlocking { kit.get<AuthRepository>().credentials.first() })
        assertNull(runBlocking { kit.get<LastPlayedChannelDataStore>().getLastPlayedChannelId() })
        // No live streams are stored after logout either.
        assertEquals(0, runBlocking { kit.get<PlaylistRepository>().getLiveStreamsCount() })
    }
}
