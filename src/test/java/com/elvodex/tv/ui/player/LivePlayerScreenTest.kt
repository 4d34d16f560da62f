package com.elvodex.tv.ui.player

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePlayerScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val ctx = org.robolectric.RuntimeEnvironment.getApplication()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var app: PlayerTestApp

    @Before
    fun setUp() {
        app = PlayerTestApp(StubServer.start(0))
        runBlocking { app.playlists.refreshLiveStreams().getOrThrow() }
    }

    @After
    fun tearDown() = app.close()

    private fun show(stream: LiveStreamEntity) {
        val viewModel = app.kit.get<PlayerViewModel>()
        compose.mainClock.autoAdvance = false
        compose.setContent { PlayerScreen(stream, onSmallPlayer = {}, viewModel = viewModel) }
    }

    private fun idleUntil(condition: () -> Boolean) =
        assertTrue(app.idleUntil({ compose.mainClock.advanceTimeByFrame() }, condition))

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun channelPlaysWithTheAccountShowsItsOverlayAndSurfsDown() {
        show(runBlocking { app.playlists.getStreamById("101") }!!)
        idleUntil { shows("News One") }
        compose.onNodeWithText("Channel 1").assertIsDisplayed()
        idleUntil { app.requested("GET /live/alice/alice-pass/101") }

        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        idleUntil { shows("World Report") }
        idleUntil { app.requested("GET /live/alice/alice-pass/102") }
        assertEquals("102", PlayerManager.currentStream.value?.streamId)
    }

    @Test
    fun unknownStreamEndsInTheMappedError() {
        val gone = runBlocking { app.playlists.getStreamById("101") }!!.copy(streamId = "999", name = "Gone")
        show(gone)
        idleUntil { shows("Channel Not Found") }
        assertTrue(app.requested("GET /live/alice/alice-pass/999"))
        assertTrue(PlayerManager.fullscreenHealthState.value.isError)
    }

    @Test
    fun overlayShownAgainStaysItsFullTime() {
        val viewModel = app.kit.get<PlayerViewModel>()
        val main = shadowOf(Looper.getMainLooper())
        viewModel.showOverlay()
        main.idleFor(Duration.ofSeconds(3))
        viewModel.showOverlay()
        main.idleFor(Duration.ofSeconds(3))
        assertTrue(viewModel.uiState.value.showOverlay)
        main.idleFor(Duration.ofSeconds(3))
        assertFalse(viewModel.uiState.value.showOverlay)
    }
}
