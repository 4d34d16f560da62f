/*
 * Turns one ExoPlayer's errors and state changes into PlaybackHealthState updates and retry
 * decisions, using state kept on PlayerManager. Errors are mapped by PlaybackErrorMapper: those
 * that offer "Retry" go to handleRetry with the player's RetryState, and the rest become
 * FatalError. State changes keep the per-player buffering-start and stable-playback timestamps.
 * They publish Playing or Buffering to the preview or fullscreen health flow, whichever this
 * player is at that moment, so a player that is neither changes no flow on those paths. A retry
 * can only happen if a RetryState was stored in retryStates before the error.
 */
package com.elvodex.tv.ui.player

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.elvodex.tv.ui.player.PlayerManager.LONG_BUFFERING_THRESHOLD_MS
import com.elvodex.tv.ui.player.PlayerManager.STABLE_PLAYBACK_DURATION_MS
import com.elvodex.tv.ui.player.PlayerManager._fullscreenHealthState
import com.elvodex.tv.ui.player.PlayerManager._fullscreenPlayer
import com.elvodex.tv.ui.player.PlayerManager._previewHealthState
import com.elvodex.tv.ui.player.PlayerManager._previewPlayer
import com.elvodex.tv.ui.player.PlayerManager.bufferingStartTime
import com.elvodex.tv.ui.player.PlayerManager.handleRetry
import com.elvodex.tv.ui.player.PlayerManager.networkMonitor
import com.elvodex.tv.ui.player.PlayerManager.retryStates
import com.elvodex.tv.ui.player.PlayerManager.stablePlaybackStartTime
import com.elvodex.tv.ui.player.PlayerManager.updateHealthState

/**
 * Player listener that handles playback state changes and errors with health state tracking.
 */
class PlayerErrorListener(private val player: ExoPlayer) : Player.Listener {

    /**
     * Without a RetryState there is nothing to retry from. The player still gets a FatalError,
     * built from the raw exception, that offers Retry and Back.
     */
    override fun onPlayerError(error: PlaybackException) {
        val currentState = retryStates[player]
        if (currentState == null) {
            Log.e("PlayerManager", "Player error but no retry state: ${error.message}")
            updateHealthState(
                player,
                PlaybackHealthState.FatalError(
                    userTitle = "Playback Error",
                    userMessage = "An unexpected error occurred: ${error.message}",
                    suggestedActions = listOf("Retry", "Back"),
                    technicalDetails = "Error code: ${error.errorCode}, Message: ${error.message}"
                )
            )
            return
        }

        // What the mapper offers no Retry for (HTTP 404, 403, 401) is not retried: the user sees it.
        val errorInfo = PlaybackErrorMapper.mapError(error)
        if ("Retry" !in errorInfo.suggestedActions) {
            updateHealthState(
                player,
                PlaybackHealthState.FatalError(
                    errorInfo.title, errorInfo.message, errorInfo.suggestedActions, errorInfo.technicalDetails
                )
            )
            return
        }

        Log.w(
            "PlayerManager",
            "Player error detected, attempting retry ${currentState.attemptCount + 1}: ${error.message}"
        )
        // handleRetry receives the state unchanged. The number logged is the attempt about to be
        // made, so a first failure with attemptCount 0 logs "attempt 1".
        handleRetry(player, currentState, error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val currentState = retryStates[player]
        // Both flags are checked again on each event by comparing references, so a player that has
        // been replaced as preview or fullscreen stops updating the flows.
        val isPreviewPlayer = player == _previewPlayer
        val isFullscreenPlayer = player == _fullscreenPlayer

        when (playbackState) {
            Player.STATE_READY -> {
                val isActuallyPlaying = player.playWhenReady && player.isPlaying
                val now = System.currentTimeMillis()
                // A missing timestamp defaults to now, which makes stableStart == now and starts
                // tracking. The reset is only checked on a later STATE_READY event, not on a
                // timer. Example with a 5000 ms threshold: ready at t=0 records 0, and ready again
                // at t=6000 sets attemptCount to 0 and drops the timestamp. If attemptCount is
                // already 0, or there is no RetryState, the old timestamp is kept.
                val stableStart = stablePlaybackStartTime[player] ?: now

                // Clear buffering start time once the player is ready
                bufferingStartTime.remove(player)

                // Reset backoff counter if stream has been stable for 5 seconds
                if (now - stableStart >= STABLE_PLAYBACK_DURATION_MS && currentState != null) {
                    if (currentState.attemptCount > 0) {
                        retryStates[player] = currentState.copy(attemptCount = 0)
                        stablePlaybackStartTime.remove(player)
                        Log.d("PlayerManager", "Stable playback achieved, reset retry count")
                    }
                } else if (stableStart == now) {
                    // Start tracking stable playback
                    stablePlaybackStartTime[player] = now
                }
                
                // Both branches publish Playing, so in STATE_READY the health is Playing whenever
                // playWhenReady is set, even if isPlaying is still false. When paused, the health
                // is left unchanged.
                if (isActuallyPlaying) {
                    // Update health state to Playing when actually playing
                    if (isPreviewPlayer) {
                        _previewHealthState.value = PlaybackHealthState.Playing
                    } else if (isFullscreenPlayer) {
                        _fullscreenHealthState.value = PlaybackHealthState.Playing
                    }
                } else if (player.playWhenReady) {
                    // STATE_READY but playWhenReady=true and we should be playing
                    // (This overrides any stuck Buffering state)
                    if (isPreviewPlayer) {
                        _previewHealthState.value = PlaybackHealthState.Playing
                    } else if (isFullscreenPlayer) {
                        _fullscreenHealthState.value = PlaybackHealthState.Playing
                    }
                } else {
                    // STATE_READY but playWhenReady=false - user has paused
                    Log.d("PlayerManager", "Player ready but paused (playWhenReady=false)")
                }
            }
            // Only the first buffering event records a start time, so that event reports
            // Buffering(0). Later events, here or in onIsPlayingChanged, report the time since
            // that start.
            Player.STATE_BUFFERING -> {
                val now = System.currentTimeMillis()

                // Track when buffering started
                if (!bufferingStartTime.containsKey(player)) {
                    bufferingStartTime[player] = now
                }

                val bufferingDuration = now - (bufferingStartTime[player] ?: now)

                // Update health state to Buffering
                if (isPreviewPlayer) {
                    _previewHealthState.value = PlaybackHealthState.Buffering(bufferingDuration)
                } else if (isFullscreenPlayer) {
                    _fullscreenHealthState.value = PlaybackHealthState.Buffering(bufferingDuration)
                }

                // Log stuck buffering
                if (bufferingDuration > LONG_BUFFERING_THRESHOLD_MS) {
                    Log.w("PlayerManager", "Player buffering for ${bufferingDuration}ms - may be stuck")
                    
                    // Check network status for offline detection
                    val isConnected = networkMonitor?.isConnected?.value ?: true
                    if (!isConnected) {
                        updateHealthState(player, PlaybackHealthState.OfflineWaiting)
                    }
                }
            }
            // An idle player with no playerError is published as Playing. An idle player that has
            // an error keeps the state set by the error path.
            Player.STATE_IDLE -> {
                // Player is idle - update health state if no error
                if (player.playerError == null) {
                    if (isPreviewPlayer) {
                        _previewHealthState.value = PlaybackHealthState.Playing
                    } else if (isFullscreenPlayer) {
                        _fullscreenHealthState.value = PlaybackHealthState.Playing
                    }
                }
            }
        }
    }

    /**
     * Playing is published only when isPlaying is true in STATE_READY. During buffering, the
     * duration comes from the recorded start and is 0 if none was recorded. A pause in STATE_READY
     * leaves the health unchanged.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val isPreviewPlayer = player == _previewPlayer
        val isFullscreenPlayer = player == _fullscreenPlayer

        // Update health state based on isPlaying
        if (isPlaying && player.playbackState == Player.STATE_READY) {
            if (isPreviewPlayer) {
                _previewHealthState.value = PlaybackHealthState.Playing
            } else if (isFullscreenPlayer) {
                _fullscreenHealthState.value = PlaybackHealthState.Playing
            }
        } else if (player.playbackState == Player.STATE_BUFFERING) {
            // Report how long the player has been buffering
            val now = System.currentTimeMillis()
            val duration = now - (bufferingStartTime[player] ?: now)
            if (isPreviewPlayer) {
                _previewHealthState.value = PlaybackHealthState.Buffering(duration)
            } else if (isFullscreenPlayer) {
                _fullscreenHealthState.value = PlaybackHealthState.Buffering(duration)
            }
        }
    }
}
