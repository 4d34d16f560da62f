/*
 * Drives episode playback through SeriesPlayerViewModel. The route's episode is prepared on entry,
 * and the player is released when the screen leaves composition. A listener on the current player
 * advances to the next episode at STATE_ENDED. playingEpisodeId tracks the episode on screen, so a
 * restart reloads that episode and not the route's. Layout, health and error display come from
 * OnDemandPlayerContent, with a Next label added when another episode follows.
 */
package com.elvodex.tv.ui.series

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.elvodex.tv.ui.player.KeepScreenOn
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.ui.player.RestartAfterStop
import com.elvodex.tv.ui.player.rememberIsPlaybackActive
import com.elvodex.tv.ui.vod.OnDemandPlayerContent
import org.koin.androidx.compose.koinViewModel

/**
 * Fullscreen episode player, the series sibling of VodPlayerScreen. When an episode ends, the next
 * one in season order starts; the last episode has none.
 */
@Composable
fun SeriesPlayerScreen(
    seriesId: String,
    episodeId: String,
    viewModel: SeriesPlayerViewModel = koinViewModel(),
    onBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val player by viewModel.player.collectAsState()
    val healthState by PlayerManager.fullscreenHealthState.collectAsState()
    // The episode on screen; it moves on with each next episode.
    var playingEpisodeId by remember(episodeId) { mutableStateOf(episodeId) }
    // The listener below outlives recompositions, so it reads uiState through this reference to
    // see the latest nextEpisodeId rather than the value from when it was attached.
    val currentUiState by rememberUpdatedState(uiState)

    KeepScreenOn(rememberIsPlaybackActive(player))

    LaunchedEffect(seriesId, episodeId) {
        viewModel.prepareAndPlay(context, seriesId, episodeId)
    }
    RestartAfterStop { viewModel.prepareAndPlay(context, seriesId, playingEpisodeId) }

    // Keyed on Unit, so release happens only when the screen leaves composition, not when the
    // player instance changes.
    DisposableEffect(Unit) {
        onDispose { viewModel.releasePlayer() }
    }

    // At the end of an episode the next one starts.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val next = currentUiState.nextEpisodeId
                if (playbackState == Player.STATE_ENDED && next != null) {
                    // Updated before playNextEpisode, so a restart that happens afterwards targets
                    // the new episode.
                    playingEpisodeId = next
                    viewModel.playNextEpisode(context)
                }
            }
        }
        // When the player changes, the old one loses this listener and the new one gains it; a
        // null player gets none.
        player?.addListener(listener)
        onDispose { player?.removeListener(listener) }
    }

    OnDemandPlayerContent(
        error = uiState.error,
        player = player,
        healthState = healthState,
        title = uiState.title,
        subtitle = uiState.duration?.takeIf { it.isNotBlank() },
        onBack = onBack
    ) {
        if (uiState.nextEpisodeId != null) {
            // Example: season 2, episode 5, titled Pilot, reads Next: S2E5 · Pilot. With no title,
            // the text ends after the dot.
            Text(
                text = "Next: S${uiState.nextEpisodeSeason}E${uiState.nextEpisodeNumber} · ${uiState.nextEpisodeTitle ?: ""}",
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
