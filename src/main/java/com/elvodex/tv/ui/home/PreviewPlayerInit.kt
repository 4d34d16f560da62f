/*
 * Starts or reuses the preview player for a channel. A player already playing the same streamId is
 * moved from fullscreen into the preview. Otherwise the credentials, device name and playback
 * preferences are each read once, and a fresh preview stream is played through PlayerManager.
 */
package com.elvodex.tv.ui.home

import android.content.Context
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.ui.player.PlayerManager
import kotlinx.coroutines.flow.firstOrNull

/**
 * This reuses the running player when it already plays this stream. Otherwise it starts a new
 * preview.
 */
internal suspend fun HomeViewModel.runPreviewPlayerInit(channel: LiveStreamEntity, context: Context) {
    // If we already have a player for this stream (e.g., returning from fullscreen), reuse it
    if (PlayerManager.hasPlayerForStream(channel)) {
        val currentPlayingStream = PlayerManager.currentStream.value
        // A player existing for the stream is not enough on its own. The current stream's streamId
        // must also match.
        if (currentPlayingStream?.streamId == channel.streamId) {
            // Returns right after the transfer, so no URL is built and no new player is started.
            PlayerManager.transferFullscreenToPreview()
            return
        }
    }

    // Fetch auth and build URL only if needed
    val (username, password) = authRepository.getCredentials().firstOrNull() ?: return
    // Without credentials no preview starts, because the line above returns. A missing device name
    // falls back to the "AndroidTV" user agent.
    val userAgent = authRepository.getDeviceName().firstOrNull() ?: "AndroidTV"
    // The stream URL is built from the credentials and the channel's streamId.
    val streamUrl = imageRepository.getStreamUrl(username, password, channel.streamId)

    // Default playback preferences are used when the preferences flow yields nothing.
    PlayerManager.playPreviewStream(
        context,
        userAgent,
        playbackPrefs.firstOrNull() ?: PlayerPreferencesDataStore.defaultPlaybackPreferences,
        streamUrl,
        channel
    )
}
