/*
 * A listener registered on the ExoPlayer it seeks. It waits for STATE_READY before seeking to
 * vodPositionMs, so the seek happens once the media can play.
 */
package com.elvodex.tv.ui.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * This is one-shot: it seeks on the first READY and then detaches, so the READY that follows the
 * seek does not seek again.
 */
internal class SeekOnReadyListener(
    private val player: ExoPlayer,
    private val vodPositionMs: Long
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            player.seekTo(vodPositionMs)
            player.removeListener(this)
        }
    }
}
