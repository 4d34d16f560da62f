package com.elvodex.tv.ui.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

/**
 * This only sets the media item; preparing and playing are left to the caller.
 */
internal class LiveStreamPlayerSetup(
    private val profile: PlaybackProfile,
    private val streamUrl: String
) : (ExoPlayer) -> Unit {
    override fun invoke(player: ExoPlayer) {
        // The profile's target offset sets how far behind the live edge playback aims.
        val liveConfig = MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(profile.liveTargetOffsetMs)
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            .setLiveConfiguration(liveConfig)
            .build()
        player.setMediaItem(mediaItem)
    }
}
