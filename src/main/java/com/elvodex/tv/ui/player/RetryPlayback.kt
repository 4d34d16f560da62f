package com.elvodex.tv.ui.player

import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource

import com.elvodex.tv.ui.player.PlayerManager.BACKOFF_MULTIPLIER
import com.elvodex.tv.ui.player.PlayerManager.INITIAL_RETRY_DELAY_MS
import com.elvodex.tv.ui.player.PlayerManager.MAX_RETRY_DELAY_MS
import com.elvodex.tv.ui.player.PlayerManager.RetryState
import com.elvodex.tv.ui.player.PlayerManager._fullscreenPlayer
import com.elvodex.tv.ui.player.PlayerManager._previewPlayer
import com.elvodex.tv.ui.player.PlayerManager.createDataSourceFactory
import com.elvodex.tv.ui.player.PlayerManager.handleRetry
import com.elvodex.tv.ui.player.PlayerManager.networkMonitor
import com.elvodex.tv.ui.player.PlayerManager.random
import com.elvodex.tv.ui.player.PlayerManager.retryStates
import com.elvodex.tv.ui.player.PlayerManager.updateHealthState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

import kotlin.math.pow

internal suspend fun retryPlayback(
    player: ExoPlayer,
    currentState: RetryState,
    error: PlaybackException
) {
    try {
        // Check network status before retrying
        var isConnected = networkMonitor?.isConnected?.value ?: true
        if (!isConnected) {
            // Network is offline - update health state and wait for reconnection
            updateHealthState(player, PlaybackHealthState.OfflineWaiting)
            Log.d("PlayerManager", "Network offline, waiting for connectivity...")
            
            // Wait for network to come back
            while (true) {
                // The loop polls once a second. It ends only when the network returns, or when the
                // player is untracked or no longer preview or fullscreen.
                delay(1000)
                if (!retryStates.containsKey(player)) {
                    // Player is no longer tracked
                    return
                }
                
                // Check if player is still active
                if (player != _fullscreenPlayer && player != _previewPlayer) {
                    retryStates.remove(player)
                    return
                }
                
                isConnected = networkMonitor?.isConnected?.value ?: true
                if (isConnected) {
                    Log.d("PlayerManager", "Network restored, retrying immediately")
                    break
                }
            }
        }
        
        // Calculate exponential backoff with jitter: delay = base * pow(2, attempt - 1)
        val backoffDelay = (INITIAL_RETRY_DELAY_MS * BACKOFF_MULTIPLIER.pow(currentState.attemptCount.toDouble()))
            .toLong()
            .coerceAtMost(MAX_RETRY_DELAY_MS)

        // Add jitter (±20% of backoff delay)
        val jitter = (backoffDelay * 0.2 * (random.nextDouble() * 2 - 1)).toLong()
        // The backoff is 1000 * 2^attemptCount, capped at 60000, plus up to ±20% jitter. Example:
        // attemptCount 3 gives 8000 ±1600, so 6400–9600ms; from attemptCount 6 the cap applies.
        val finalDelay = (backoffDelay + jitter).coerceAtLeast(0L)

        val upcomingAttempt = currentState.attemptCount + 1
        updateHealthState(
            player,
            PlaybackHealthState.Reconnecting(
                attempt = upcomingAttempt,
                nextDelayMs = finalDelay,
                isNetworkOffline = !isConnected
            )
        )

        // Wait before retrying
        if (finalDelay > 0) {
            // Anything can change during this suspension, so tracking, the active player and the
            // network are all checked again below.
            delay(finalDelay)
        }

        // Re-check if player is still valid after delay
        if (!retryStates.containsKey(player)) {
            Log.d("PlayerManager", "Player no longer tracked, skipping retry")
            return
        }

        // Check if this player is still the active one (fullscreen or preview)
        val isActivePlayer = player == _fullscreenPlayer || player == _previewPlayer
        if (!isActivePlayer) {
            Log.d("PlayerManager", "Player no longer active, skipping retry")
            // A player swapped out during the wait loses its retry state, so no later retry
            // targets it.
            retryStates.remove(player)
            return
        }
        
        // Re-check network connectivity before retry
        val isStillConnected = networkMonitor?.isConnected?.value ?: true
        if (!isStillConnected) {
            updateHealthState(player, PlaybackHealthState.OfflineWaiting)
            // Don't retry, reschedule
            handleRetry(player, currentState.copy(attemptCount = upcomingAttempt), error)
            return
        }

        Log.d("PlayerManager", "Retrying playback (attempt $upcomingAttempt) after ${finalDelay}ms delay")

        // Record the latest VOD playhead position so we can resume accurately
        val resumePositionMs = if (!currentState.isLiveStream && player.currentPosition > 0L) {
            player.currentPosition.coerceAtLeast(0L)
        } else {
            currentState.vodPositionMs
        }

        // The state is stored before the rebuild, so an error raised by the new preparation sees
        // the incremented count in retryStates.
        val updatedState = currentState.copy(
            attemptCount = upcomingAttempt,
            vodPositionMs = resumePositionMs
        )

        // Update the retry state map before attempting reinitialisation
        retryStates[player] = updatedState

        // Stop and clear before resetting media source (but keep player alive)
        player.stop()
        // The same player instance is reused, so listeners already attached to it stay in place.
        player.clearMediaItems()

        // The live rebuild derives its offset from the saved preferences, as LiveStreamPlayerSetup
        // does with its profile. The on-demand branch uses the same HLS test as
        // OnDemandPlayerSetup.
        if (updatedState.isLiveStream) {
            val profile = updatedState.playbackPreferences.playbackMode.toProfile(
                updatedState.playbackPreferences
            )
            val liveConfig = MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(profile.liveTargetOffsetMs.toLong())
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(updatedState.streamUrl)
                // The live URL has no extension; the media host serves it as an HLS playlist.
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setLiveConfiguration(liveConfig)
                .build()
            player.setMediaItem(mediaItem)
        } else {
            val mediaItem = MediaItem.fromUri(updatedState.streamUrl)
            val isHls = updatedState.streamUrl.contains("hls") ||
                    updatedState.streamUrl.endsWith(".m3u8") ||
                    updatedState.streamUrl.endsWith(".m3u")

            if (isHls) {
                val dataSourceFactory = createDataSourceFactory(
                    updatedState.userAgent,
                    updatedState.playbackPreferences
                )
                val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
                player.setMediaSource(mediaSource)
            } else {
                player.setMediaItem(mediaItem)
            }
        }

        // Prepare and resume playback from the last known position
        player.prepare()
        // The seek waits for READY through a one-shot listener. A position of 0 starts from the
        // beginning anyway.
        if (!updatedState.isLiveStream && resumePositionMs > 0L) {
            player.addListener(SeekOnReadyListener(player, resumePositionMs))
        }

        // Explicitly start playback
        player.play()
        
    } catch (e: CancellationException) {
        // A cancelled retry ends quietly, and the player's health is left as it was.
        throw e
    } catch (e: Exception) {
        // Any other exception here ends in FatalError.
        Log.e("PlayerManager", "Retry failed: ${e.message}", e)
        // The original playback error is mapped, not the exception caught here.
        val errorInfo = PlaybackErrorMapper.mapError(error)
        updateHealthState(
            player,
            PlaybackHealthState.FatalError(
                userTitle = errorInfo.title,
                userMessage = errorInfo.message,
                suggestedActions = errorInfo.suggestedActions,
                technicalDetails = errorInfo.technicalDetails
            )
        )
    }
}
