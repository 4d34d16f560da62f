package com.elvodex.tv

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasRequestFocusAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.elvodex.tv.data.datastore.CredentialsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.time.Duration

/** The program as the manifest starts it: ElvoDexApplication, then TvActivity, against the stub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppStartTest {
    companion object {
        private lateinit var stub: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            stub = StubServer.start(0)
            for (key in listOf("api.base.url", "media.base.url", "release.api.base.url")) {
                System.setProperty(key, stub.baseUrl())
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stub.stop()
    }

    val rule = createAndroidComposeRule<TvActivity>()

    // A first start: no login saved by an earlier test of this JVM (the DataStores live on).
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            CredentialsDataStore(ApplicationProvider.getApplicationContext()).clearCredentials()
        }
    }).around(rule)

    /** Koin was started by ElvoDexApplication; later tests of this JVM start their own. */
    @After
    fun stopApp() = stopKoin()

    private fun shows(text: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun press(label: String) {
        rule.onNode(hasRequestFocusAction() and hasAnyDescendant(hasText(label))).requestFocus()
            .performKeyInput { pressKey(Key.DirectionCenter) }
    }

    @Test
    fun splashThenLoginThenHomeWithTheStubsCategoriesAndChannels() {
        shows("Username")
        rule.onNodeWithText("Username").performTextInput("alice")
        rule.onNodeWithText("Password").performTextInput("alice-pass")
        rule.onNodeWithText("Device Name").performTextInput("Den")
        press("LOGIN")
        shows("NEXT")
        press("NEXT")
        shows("Sports")
        shows("News One")
        shows("World Report")
    }
}
