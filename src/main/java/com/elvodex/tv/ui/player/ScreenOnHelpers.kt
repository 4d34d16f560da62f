package com.elvodex.tv.ui.player

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.awaitCancellation

@Stable
@Composable
fun KeepScreenOn(enabled: Boolean) {
    val context = LocalContext.current
    // Keyed on enabled, so each change disposes the previous effect before the new state is
    // applied. A context that is not an Activity has no window, so nothing changes.
    DisposableEffect(enabled) {
        val window = (context as? android.app.Activity)?.window
        if (enabled) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Ensure we don't leave flag set when disposed
            if (enabled) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

@Stable
@Composable
fun rememberIsPlaybackActive(player: ExoPlayer?): Boolean {
    var isActive by remember { mutableStateOf(false) }

    // A new player restarts the effect, which drops the old listener and resyncs. A null player
    // reads as inactive.
    LaunchedEffect(player) {
        // Initial sync
        isActive = (player?.isPlaying == true)
        if (player == null) return@LaunchedEffect

        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isActive = isPlaying
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, @Player.PlayWhenReadyChangeReason reason: Int) {
                // Reflect a pause immediately; never flip to true here
                if (!playWhenReady) {
                    isActive = false
                }
            }
        }
        player.addListener(listener)
        try {
            // Suspend until the effect leaves composition or is cancelled
            awaitCancellation()
        } finally {
            // This runs on cancellation too, so a replaced or departed player keeps no listener
            // from here.
            player.removeListener(listener)
        }
    }

    return isActive
}

/**
 * Calls onRestart when the screen starts again after a stop. The activity's onStop releases every
 * player, so a player screen that comes back (Home button, screen off) prepares its content again.
 */
@Composable
fun RestartAfterStop(onRestart: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnRestart by rememberUpdatedState(onRestart)
    DisposableEffect(lifecycleOwner) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopped = true
            if (event == Lifecycle.Event.ON_START && stopped) {
                stopped = false
                currentOnRestart()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
