/*
 * Shows a fullscreen on-demand movie. VodPlayerScreen asks the view model to prepare and play the
 * given id, then collects its UI state and player flows plus the fullscreen health state held by
 * PlayerManager, and hands them all to OnDemandPlayerContent. Playback starts on first composition
 * and whenever vodId changes, starts again after the activity comes back from stop, and the player
 * is released when the screen leaves composition. OnDemandPlayerContent picks between an error
 * screen and the video with its health and title overlays, and is internal so the episode player
 * can reuse it with extra title content.
 */
package com.elvodex.tv.ui.vod

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.elvodex.tv.ui.player.PlaybackHealthOverlay
import com.elvodex.tv.ui.player.PlaybackHealthState
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.ui.player.KeepScreenOn
import com.elvodex.tv.ui.player.RestartAfterStop
import com.elvodex.tv.ui.player.rememberIsPlaybackActive
import org.koin.androidx.compose.koinViewModel

/**
 * Fullscreen VOD player. Creates and manages the player
 * via VodPlayerViewModel, and overlays a health/status UI.
 */
@Composable
fun VodPlayerScreen(
    vodId: String,
    viewModel: VodPlayerViewModel = koinViewModel(),
    onBack: () -> Unit,
) {
    // The UI state supplies the error, title and duration that decide which branch of
    // OnDemandPlayerContent is drawn.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val player by viewModel.player.collectAsState()
    // Health comes from PlayerManager rather than the view model, so the overlay reflects whatever
    // state PlayerManager reports for fullscreen playback.
    val healthState by PlayerManager.fullscreenHealthState.collectAsState()

    // Keep screen on while actively playing
    KeepScreenOn(rememberIsPlaybackActive(player))

    // Disabled back handler: releases the player and navigates back when enabled
    BackHandler(enabled = false) {
        viewModel.releasePlayer()
        onBack()
    }

    // Keyed on vodId, so recompositions with the same id do not restart playback, while a new id
    // cancels the previous launch and prepares the new movie.
    LaunchedEffect(vodId) {
        viewModel.prepareAndPlay(context, vodId)
    }
    // The activity's onStop releases every player; coming back prepares the movie again.
    RestartAfterStop { viewModel.prepareAndPlay(context, vodId) }

    // The Unit key means disposal runs once, when the screen leaves composition, not when vodId
    // changes; releasing here frees the player on every way out of the screen.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.releasePlayer()
        }
    }

    // onBack is passed through unchanged, so the overlay's dismiss only navigates, and the release
    // happens in onDispose above.
    OnDemandPlayerContent(
        error = uiState.error,
        player = player,
        healthState = healthState,
        title = uiState.title,
        subtitle = uiState.durationMinutes?.let { "$it min" }, // For example, 90 shows as "90 min".
        onBack = onBack
    )
}

/**
 * The movie and episode players' screen: the error, or the video with the health overlay and the
 * title overlay, where [extra] adds to the title overlay.
 */
@Composable
internal fun OnDemandPlayerContent(
    error: String?,
    player: ExoPlayer?,
    healthState: PlaybackHealthState,
    title: String?,
    subtitle: String?,
    onBack: () -> Unit,
    extra: @Composable BoxScope.() -> Unit = {}
) {
    // Error state
    if (error != null) {
        // The error branch wins even when a player exists, so a failed preparation never shows a
        // stale video underneath the message.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = error ?: "Playback error",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Press Back to return",
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    } else if (player != null) {
        // Reached only when error is null and player is non-null; when both are null nothing is
        // drawn until the player flow emits.
        Box(modifier = Modifier.fillMaxSize()) {
            // The factory builds the PlayerView once, and update runs on each recomposition, so a
            // new ExoPlayer instance from the flow is rebound to the same view rather than
            // creating another one. The built-in controller provides the transport controls.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        setPlayer(player)
                        useController = true
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    view.player = player
                }
            )

            // Drawn above the video; retry hands the current player to PlayerManager, and dismiss
            // leaves the screen through onBack.
            PlaybackHealthOverlay(
                health = healthState,
                onRetry = {
                    player?.let { PlayerManager.retryPlayback(it) }
                },
                onDismiss = onBack,
                modifier = Modifier.fillMaxSize()
            )

            // Title overlay (hidden during error/reconnect)
            if (title != null && !healthState.isError && !healthState.isReconnecting) {
                // The four colour stops are spread evenly, at 0, one third, two thirds and 1, so
                // only the top and bottom bands darken to 0.7 alpha, keeping the white text
                // readable while the middle of the video stays clear.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.7f),
                                    Color.Transparent,
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.7f),
                                )
                            )
                        )
                ) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Long titles stop at two lines and end with an ellipsis so they do not
                        // push into the video.
                        Text(
                            text = title ?: "",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        // For a movie the subtitle is null when durationMinutes is null, and the
                        // line is then omitted.
                        if (subtitle != null) {
                            Text(
                                text = subtitle,
                                modifier = Modifier.padding(top = 4.dp),
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                    // extra runs inside the gradient Box's scope, so callers can align their
                    // content anywhere on the screen, and it appears only while the title overlay
                    // itself is shown.
                    extra()
                }
            }
        }
    }
}
