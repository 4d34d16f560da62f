/*
 * Chooses what to draw over the video from a PlaybackHealthState. The reconnecting and offline
 * states share StatusBox, which shows a spinner, a title and an optional detail line on a
 * translucent panel. The fatal error branch covers the whole area with a darker backdrop, keeps
 * only actions it can wire to a callback, and moves D-pad focus to the first button whenever the
 * error state changes.
 */
package com.elvodex.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Draws the player's health over the video: nothing while playing, a spinner while buffering, the
 * reconnect countdown, the wait for the network, and the mapped error with its actions. Of the
 * suggested actions only Retry (onRetry) and Back (onDismiss) have a callback and become buttons.
 */
@Composable
fun PlaybackHealthOverlay(
    health: PlaybackHealthState,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Playing composes nothing at all, so the video stays unobstructed and focus is not taken.
    when (health) {
        is PlaybackHealthState.Playing -> Unit
        is PlaybackHealthState.Buffering -> Box(modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        is PlaybackHealthState.Reconnecting -> StatusBox(
            modifier,
            "Reconnecting (attempt ${health.attempt})",
            // Rounded up, so 1 500 ms shows as 2 s.
            "Next try in ${(health.nextDelayMs + 999) / 1000} s" +
                if (health.isNetworkOffline) " · no network" else ""
        )
        is PlaybackHealthState.OfflineWaiting -> StatusBox(modifier, "Waiting for network", null)
        is PlaybackHealthState.FatalError -> {
            // Remembered only inside this branch, so a new requester is created each time the
            // error state is entered.
            val firstButton = remember { FocusRequester() }
            // Keeps the original order and falls back to Back, so at least one button always
            // exists for the focus request. Example: Retry, Settings, Back gives Retry, Back; a
            // list with only Settings gives Back.
            val actions = health.suggestedActions.filter { it == "Retry" || it == "Back" }
                .ifEmpty { listOf("Back") }
            // An alpha of 0.8 over the full area dims the video more than the 0.6 StatusBox panel,
            // which only sits behind its text.
            Box(modifier.background(Color.Black.copy(alpha = 0.8f)), contentAlignment = Alignment.Center) {
                // Width is capped at 640 dp, so long messages wrap instead of spanning the screen.
                Column(
                    Modifier.widthIn(max = 640.dp).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(health.userTitle, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        health.userMessage,
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The first listed action receives the focus requester. Every action other
                        // than Retry (after the filter, only Back) calls onDismiss.
                        actions.forEachIndexed { index, action ->
                            Button(
                                onClick = if (action == "Retry") onRetry else onDismiss,
                                modifier = if (index == 0) Modifier.focusRequester(firstButton) else Modifier
                            ) { Text(action) }
                        }
                    }
                    // Technical details appear only when non-null, in small grey text below the
                    // buttons.
                    health.technicalDetails?.let {
                        Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The dialog takes the D-pad focus, so Center presses its first action.
            LaunchedEffect(health) { firstButton.requestFocus() }
        }
    }
}

/**
 * Shared panel for the non-fatal waiting states. It always shows a spinner, and the detail line
 * only when detail is non-null, so OfflineWaiting shows just its title.
 */
@Composable
private fun StatusBox(modifier: Modifier, title: String, detail: String?) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(
            Modifier.background(Color.Black.copy(alpha = 0.6f)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            detail?.let { Text(it, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
