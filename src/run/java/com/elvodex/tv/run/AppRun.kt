package com.elvodex.tv.run

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.Window
import android.view.WindowManager
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer
import java.io.File
import java.io.PrintStream
import java.time.Duration

/**
 * The program's start on this machine (see README): Robolectric hosts the app on a 1920x1080 TV
 * configuration (1280x720 dp at hdpi), TvActivity is started from the launcher as the manifest
 * declares it (Robolectric creates ElvoDexApplication first), and every host the app talks to is
 * the stub server. It plays the input script named by -Dscript, one step a line:
 *   type TEXT        types TEXT into the focused field
 *   key NAME         presses up, down, left, right, center, enter or back (on the dialog while
 *                    one shows)
 *   wait SECONDS     lets that much time pass (also on the main looper's clock, which ExoPlayer
 *                    and the app's delays follow)
 *   shot NAME        saves a PNG of the screen (the window, and a showing dialog over it) as
 *                    target/run/NAME.png
 *   restart          finishes TvActivity and starts it again from the launcher in this process
 * Blank lines and lines starting with # are skipped. Without a script it waits for the first
 * screen and saves it. An activity the app starts outside itself prints a line with the intent.
 * The app's log goes to target/run/app.log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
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
    val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var scenario: ActivityScenario<TvActivity>
    private lateinit var activity: TvActivity

    /** Starts TvActivity as a TV's launcher does, with the app's leanback launch intent. */
    private fun launch() {
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        scenario = ActivityScenario.launch(intent)
        scenario.onActivity { activity = it }
    }

    /** The user leaves the app (TvActivity finishes) and starts it again; the process stays. */
    private fun restart() {
        scenario.close()
        launch()
    }

    /** The showing dialog, whose window takes the keys and is drawn on top; null while none shows. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "enter" to KeyEvent.KEYCODE_ENTER,
        "back" to KeyEvent.KEYCODE_BACK
    )

    @Test
    fun run() {
        launch()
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
                "restart" -> restart()
                else -> error("unknown step: $line")
            }
            reportOutsideIntents()
        }
        scenario.close()
    }

    /** This host has no other apps: an activity started outside the app is printed instead. */
    private fun reportOutsideIntents() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedActivity ?: return
            val target = intent.component?.packageName ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName
            if (target != app.packageName) println("RUN intent action=${intent.action} type=${intent.type} data=${intent.data}")
        }
    }

    /** A remote control: key events from a D-pad device, as a TV's remote sends them. */
    private val remote = InputDeviceBuilder.newBuilder().setId(1).setName("remote")
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    private val arrows = keys.filterKeys { it in listOf("up", "down", "left", "right") }.values

    private fun press(code: Int) {
        rule.runOnUiThread {
            val window = dialog()?.window ?: activity.window
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val now = SystemClock.uptimeMillis()
                val event = KeyEvent(now, now, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
                Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
                val handled = window.callback.dispatchKeyEvent(event)
                // As the window's input stage does for a remote: an arrow nothing handled, while no
                // view has focus, gives the window's views their default focus.
                val decor = window.decorView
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

    /**
     * The activity's window and, while a dialog shows, the dialog's window centred over it, with
     * the dim the system puts behind a dialog.
     */
    private fun capture(): Bitmap {
        val screen = copy(activity.window)
        val dialogWindow = dialog()?.window ?: return screen
        val canvas = Canvas(screen)
        val attributes = dialogWindow.attributes
        if (attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
            canvas.drawColor(Color.argb((attributes.dimAmount * 255).toInt(), 0, 0, 0))
        }
        val box = copy(dialogWindow)
        canvas.drawBitmap(box, (screen.width - box.width) / 2f, (screen.height - box.height) / 2f, null)
        return screen
    }

    /** A PixelCopy of one window (captureToImage waits for a frame that never comes here). */
    private fun copy(window: Window): Bitmap {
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
