package com.elvodex.tv.run

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.PixelCopy
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.elvodex.tv.TvActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer
import java.io.File
import java.io.PrintStream
import java.time.Duration

/**
 * The program's start on this machine (see README): Robolectric hosts the app on a 1920x1080 TV
 * configuration, TvActivity is launched as the manifest declares it (Robolectric creates
 * ElvoDexApplication first), and every host the app talks to is the stub server. It plays the
 * input script named by -Dscript, one step a line:
 *   type TEXT        types TEXT into the focused field
 *   key NAME         presses up, down, left, right, center, enter or back
 *   wait SECONDS     lets that much time pass (also on the main looper's clock, which ExoPlayer
 *                    and the app's delays follow)
 *   shot NAME        saves a PNG of the window as target/run/NAME.png
 * Blank lines and lines starting with # are skipped. Without a script it waits for the first
 * screen and saves it. The app's log goes to target/run/app.log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppRun {
    companion object {
        private val out = File("target/run")
        private lateinit var stub: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            out.mkdirs()
            ShadowLog.stream = PrintStream(File(out, "app.log"))
            stub = StubServer.start(Integer.getInteger("stub.port", 0))
            for (key in listOf("api.base.url", "media.base.url", "release.api.base.url")) {
                System.setProperty(key, stub.baseUrl())
            }
            println("RUN stub server at ${stub.baseUrl()}")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = stub.stop()
    }

    /** The host's network, connected and validated as a TV's Wi-Fi is, before the app starts. */
    @get:Rule(order = 0)
    val network = object : ExternalResource() {
        override fun before() {
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<TvActivity>()

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "enter" to KeyEvent.KEYCODE_ENTER,
        "back" to KeyEvent.KEYCODE_BACK
    )

    @Test
    fun run() {
        val script = System.getProperty("script")?.takeIf { it.isNotBlank() }
        val steps = script?.let { File(it).readLines() } ?: listOf("wait 3", "shot first-screen")
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("RUN $line")
            val word = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            when (word) {
                "type" -> rule.onNode(isFocused()).performTextInput(arg)
                "key" -> press(keys[arg.lowercase()] ?: error("unknown key: $arg"))
                "wait" -> pass(Duration.ofMillis((arg.toDouble() * 1000).toLong()))
                "shot" -> save(capture(), arg)
                else -> error("unknown step: $line")
            }
        }
    }

    /** A remote control: key events from a D-pad device, as a TV's remote sends them. */
    private val remote = InputDeviceBuilder.newBuilder().setId(1).setName("remote")
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    private val arrows = keys.filterKeys { it in listOf("up", "down", "left", "right") }.values

    private fun press(code: Int) {
        rule.runOnUiThread {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val now = SystemClock.uptimeMillis()
                val event = KeyEvent(now, now, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
                Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
                val handled = rule.activity.dispatchKeyEvent(event)
                // As the window's input stage does for a remote: an arrow nothing handled, while no
                // view has focus, gives the window's views their default focus.
                val decor = rule.activity.window.decorView
                if (!handled && action == KeyEvent.ACTION_DOWN && code in arrows && decor.findFocus() == null) {
                    decor.restoreDefaultFocus()
                }
            }
        }
        pass(Duration.ofMillis(300))
    }

    /**
     * Advances the main looper's clock and Compose's frame clock together in small steps, and lets
     * the same real time pass for the work on other threads (network, WorkManager's wall clock).
     */
    private fun pass(time: Duration) {
        var left = time.toMillis()
        while (left > 0) {
            val step = minOf(100L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            rule.mainClock.advanceTimeBy(step)
            Thread.sleep(step)
            left -= step
        }
    }

    /** A PixelCopy of the window (captureToImage waits for a frame that never comes here). */
    private fun capture(): Bitmap {
        val window = rule.activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        return bitmap
    }

    private fun save(bitmap: Bitmap, name: String) {
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RUN saved ${file.path} ${bitmap.width}x${bitmap.height}")
    }
}
