/*
 * Renders LoginScreen on a Robolectric activity over a DataLayerKit whose stub the test holds. The
 * screen is driven as a TV remote would drive it: text goes into the labelled fields, and each
 * button is pressed with D-pad centre after it takes focus. movedOn counts onLoginSuccess calls.
 * The showing state lets a test remove the screen and compose it again over the same view model.
 * Tests check the stub's request log, the stored credentials, and whether the post-login checklist
 * appears.
 */
package com.elvodex.tv.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasRequestFocusAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.login.LoginScreen
import com.elvodex.tv.ui.login.LoginViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginScreenTest {
    private val compose = createComposeRule()
    /**
     * withComponentActivity wraps the compose rule, so the activity is registered before the rule
     * launches it.
     */
    @get:Rule
    val chain = withComponentActivity(compose)
    private lateinit var stub: StubServer
    private lateinit var kit: DataLayerKit
    private var movedOn = 0
    private val showing = mutableStateOf(true)

    @Before
    fun setUp() {
        stub = StubServer.start(0)
        kit = DataLayerKit(stub)
        // The log is emptied after the kit is built, so assertions see only requests that came
        // from the screen.
        stub.requests().clear()
    }

    @After
    fun tearDown() {
        kit.close()
    }

    /**
     * An empty username or password is not typed, which leaves that field empty; the device name
     * is always typed.
     */
    private fun showLogin(username: String, password: String, device: String = "Den"): LoginViewModel {
        val vm = kit.get<LoginViewModel>()
        // Content is set once. Toggling showing removes and recreates LoginScreen, while vm stays
        // the same object.
        compose.setContent { if (showing.value) LoginScreen(viewModel = vm, onLoginSuccess = { movedOn++ }) }
        if (username.isNotEmpty()) compose.onNodeWithText("Username").performTextInput(username)
        if (password.isNotEmpty()) compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Device Name").performTextInput(device)
        return vm
    }

    /** D-pad centre on a focused button, as the remote sends it. */
    private fun pressButton(label: String) {
        // Targets the focusable node that contains the label, not the text node itself, since only
        // the former can take focus.
        compose.onNode(hasRequestFocusAction() and hasAnyDescendant(hasText(label))).requestFocus()
            .performKeyInput { pressKey(Key.DirectionCenter) }
    }

    private fun waitForText(text: String) =
        compose.waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun emptyPasswordCallsNoServerAndARefusedAccountShowsTheError() {
        showLogin("carol", "")
        pressButton("LOGIN") // disabled while a field is empty
        compose.waitForIdle()
        // An empty log shows that the centre press on the disabled button reached no server.
        assertTrue(stub.requests().isEmpty())

        compose.onNodeWithText("Password").performTextInput("carol-pass")
        pressButton("LOGIN")
        // Substring match, so the full message with the server's reason counts too.
        waitForText("Authentication failed")
        assertEquals(0, movedOn)
        // A refused login leaves no credentials stored.
        assertEquals(null, runBlocking { kit.get<AuthRepository>().credentials.first() })
    }

    @Test
    fun firstLoginShowsTheChecklistAndNextMovesOn() {
        showLogin("alice", "alice-pass")
        pressButton("LOGIN")
        waitForText("NEXT")
        // The checklist reports the stub's 3 groups and 7 channels and a started sync, and it
        // waits for NEXT instead of moving on.
        compose.onNodeWithText("3 groups").assertExists()
        compose.onNodeWithText("7 channels").assertExists()
        compose.onNodeWithText("Started").assertExists()
        assertEquals(0, movedOn)
        // Composed again over the same view model, as after the activity is recreated.
        showing.value = false
        compose.waitForIdle()
        showing.value = true
        // NEXT appears again after the screen is recomposed, so the checklist step is held in the
        // view model, not in the composition.
        waitForText("NEXT")
        pressButton("NEXT")
        compose.waitForIdle()
        assertEquals(1, movedOn)
        assertEquals("alice" to "alice-pass", runBlocking { kit.get<AuthRepository>().credentials.first() })
    }

    @Test
    fun returningUserIsSentHomeWithoutTheChecklist() {
        // bob is logged in and has live lists cached before the screen opens, so this login counts
        // as a returning one.
        runBlocking {
            kit.get<AuthRepository>().login("bob", "bob-pass")
            kit.get<PlaylistRepository>().refreshLiveCategories()
            kit.get<PlaylistRepository>().refreshLiveStreams()
        }
        showLogin("bob", "bob-pass")
        pressButton("LOGIN")
        compose.waitFor { movedOn == 1 }
        // The checklist's NEXT was never shown.
        assertFalse(compose.onAllNodes(hasText("NEXT")).fetchSemanticsNodes().isNotEmpty())
    }
}
