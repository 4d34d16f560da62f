package com.elvodex.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.elvodex.tv.ui.navigation.NavGraph as TvNavGraph
import com.elvodex.tv.ui.player.PlayerManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Main Activity for Elvodex TV.
 * Uses Jetpack Compose for UI.
 * Shows a splash screen with limited duration.
 */
class TvActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before super.onCreate()
        val splashScreen = installSplashScreen()

        super.onCreate(savedInstanceState)

        // Polled by the keep-on-screen condition, so the splash stays for about 1200 ms however
        // soon the content is ready.
        var keepSplashOnScreen = true

        // Auto-dismiss splash screen after 1.2 seconds
        lifecycleScope.launch {
            delay(1200L)
            keepSplashOnScreen = false
        }

        // Condition to keep splash screen visible
        splashScreen.setKeepOnScreenCondition { keepSplashOnScreen }

        // Enable edge-to-edge
        enableEdgeToEdge()

        setContent {
            MidwestTvTheme {
                TvNavGraph()
            }
        }
    }

    /**
     * Runs whenever the activity stops being visible, so the player is freed here as well as on
     * the application's memory-trim path.
     */
    override fun onStop() {
        super.onStop()
        // Release player resources when app goes to background
        PlayerManager.releasePlayer()
    }
}
