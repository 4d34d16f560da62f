package com.elvodex.tv.ui.player

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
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
            .setTargetOffsetMs(profile.liveTargetOffsetMs.toLong())
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            // The live URL has no extension; the media host serves it as an HLS playlist.
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setLiveConfiguration(liveConfig)
            .build()
        player.setMediaItem(mediaItem)
    }
}
