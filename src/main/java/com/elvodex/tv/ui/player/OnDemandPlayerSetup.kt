/*
 * Sets up an ExoPlayer for one on-demand stream URL when called as a function of the player. URLs
 * that look like HLS get an HlsMediaSource built on PlayerManager's data source factory with the
 * given user agent and preferences. Any other URL is set as a plain MediaItem. Preparing and
 * starting playback are left to the caller.
 */
package com.elvodex.tv.ui.player

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource

import com.elvodex.tv.data.datastore.PlaybackPreferences
import com.elvodex.tv.ui.player.PlayerManager.createDataSourceFactory

internal class OnDemandPlayerSetup(
    private val streamUrl: String,
    private val userAgent: String,
    private val playbackPreferences: PlaybackPreferences
) : (ExoPlayer) -> Unit {
    override fun invoke(player: ExoPlayer) {
        // The HLS test is by substring: "hls" anywhere in the URL, such as in the host or query,
        // is enough. A query string after ".m3u8" makes both endsWith checks fail.
        val isHls = streamUrl.contains("hls") || streamUrl.endsWith(".m3u8") || streamUrl.endsWith(".m3u")
        if (isHls) {
            val dataSourceFactory = createDataSourceFactory(userAgent, playbackPreferences)
            val mediaSource =
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(streamUrl))
            player.setMediaSource(mediaSource)
        } else {
            player.setMediaItem(MediaItem.fromUri(streamUrl))
        }
    }
}
