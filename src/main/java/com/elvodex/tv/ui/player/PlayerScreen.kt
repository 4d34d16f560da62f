/*
 * Composes fullscreen live playback. PlayerViewModel owns the player instance and the channel and
 * overlay state, and PlayerManager supplies the fullscreen health state. The root Box holds focus,
 * so D-pad and remote keys reach the channel handlers. Layers are drawn in order: video, channel
 * info, health overlay, then the view model's error text, so each later layer sits above the
 * earlier ones. ChannelInfoOverlay and ProgramLine format the channel header and the Now and Next
 * programme lines from EPG entries.
 */
package com.elvodex.tv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.elvodex.tv.R
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.androidx.compose.koinViewModel

/**
 * Fullscreen live player. D-pad Up/Down (and CHANNEL_UP/DOWN) surf the channel's category, LAST
 * CHANNEL recalls the previous one, Center/Info show the channel overlay, and Back hands the
 * channel being watched (which may differ from [stream] after surfing) to Home's preview.
 */
@Composable
fun PlayerScreen(
    stream: LiveStreamEntity,
    onSmallPlayer: (LiveStreamEntity?) -> Unit,
    viewModel: PlayerViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val player by viewModel.player.collectAsState()
    // Health comes from PlayerManager, the same flow the series player reads, not from this view
    // model.
    val healthState by PlayerManager.fullscreenHealthState.collectAsState()
    val focusRequester = remember { FocusRequester() }

    // The screen stays on only while rememberIsPlaybackActive reports the current player as
    // active.
    KeepScreenOn(rememberIsPlaybackActive(player))

    // Keyed on the navigated stream id. Surfing changes uiState.currentStream, not this key, so
    // surfing does not re-run this initialisation.
    LaunchedEffect(stream.streamId) {
        viewModel.initializePlayer(context, stream)
    }
    // On restart it reinitialises with the channel last surfed to, and uses the navigated stream
    // only when none is set.
    RestartAfterStop { viewModel.initializePlayer(context, viewModel.uiState.value.currentStream ?: stream) }

    // The error dialog takes the focus while shown; the screen takes it back afterwards.
    LaunchedEffect(healthState.isError) {
        // Runs on first composition and whenever isError flips. When no error is shown, the Box
        // takes focus so its key handler receives presses.
        if (!healthState.isError) focusRequester.requestFocus()
    }

    // Back passes the current channel to onSmallPlayer; this can be null if the view model has not
    // set one yet.
    BackHandler { onSmallPlayer(uiState.currentStream) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    Key.DirectionUp, Key.ChannelUp -> viewModel.changeChannelUp()
                    Key.DirectionDown, Key.ChannelDown -> viewModel.changeChannelDown()
                    Key.LastChannel -> viewModel.changeChannelToPrevious()
                    Key.DirectionCenter, Key.Enter, Key.Info -> viewModel.showOverlay()
                    else -> return@onKeyEvent false
                }
                // Handled keys are consumed; every other key returns false above and propagates to
                // other handlers.
                true
            }
            .focusable()
    ) {
        // The factory runs once per view, and update reassigns the player whenever the flow emits
        // a different instance.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // Live TV has no seek bar; the D-pad belongs to channel surfing.
                    useController = false
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view -> view.player = player }
        )

        val current = uiState.currentStream
        // The overlay needs both the flag and a known current stream.
        if (uiState.showOverlay && current != null) {
            ChannelInfoOverlay(current, uiState.currentProgram, uiState.nextProgram, Modifier.align(Alignment.BottomStart))
        }

        // Retry does nothing while player is null, and dismissing behaves the same as Back.
        PlaybackHealthOverlay(
            health = healthState,
            onRetry = { player?.let { PlayerManager.retryPlayback(it) } },
            onDismiss = { onSmallPlayer(uiState.currentStream) },
            modifier = Modifier.fillMaxSize()
        )

        // Drawn last, so this text sits above every other layer.
        uiState.error?.let {
            Text(
                text = it,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

/**
 * Bottom info bar: the channel number and name, then a Now line and a Next line when those
 * programmes are known, on a gradient from transparent to dark.
 */
@Composable
private fun ChannelInfoOverlay(
    stream: LiveStreamEntity,
    currentProgram: EpgEntryEntity?,
    nextProgram: EpgEntryEntity?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The string resource receives the channel number already converted to text.
            Text(
                text = stringResource(R.string.player_channel_info, stream.num.toString()),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stream.name,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
        }
        currentProgram?.let { ProgramLine("Now", it, Color.White) }
        nextProgram?.let { ProgramLine("Next", it, Color.White.copy(alpha = 0.7f)) }
    }
}

/**
 * One programme row as label, start–end in HH:mm, then the resource-formatted title. The formatter
 * is remembered, so it keeps the locale from first composition and formats in the device's default
 * time zone.
 */
@Composable
private fun ProgramLine(label: String, program: EpgEntryEntity, color: Color) {
    // EPG timestamps are in seconds.
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Seconds are multiplied by 1000 to get the milliseconds Date expects; for example, 3600 s
    // becomes 3 600 000 ms.
    val start = format.format(Date(program.startTimestamp * 1000))
    val end = format.format(Date(program.stopTimestamp * 1000))
    Text(
        text = "$label  $start–$end  " + stringResource(R.string.player_program_info, program.title),
        color = color,
        style = MaterialTheme.typography.bodyLarge
    )
}
