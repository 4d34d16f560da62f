package com.elvodex.tv.ui.player

/**
 * Centralized state machine for playback health.
 * Captures all states the player can be in.
 */
sealed class PlaybackHealthState {
    /** Player is actively buffering */
    data class Buffering(val durationMs: Long = 0) : PlaybackHealthState()
    
    /** Playback is ready and running */
    object Playing : PlaybackHealthState()
    
    /** Playback is temporarily interrupted but recovery is expected */
    data class Reconnecting(
        val attempt: Int,           // Current reconnection attempt number
        val nextDelayMs: Long,      // Milliseconds until next retry
        val isNetworkOffline: Boolean = false
    ) : PlaybackHealthState()
    
    /** Playback failed and cannot auto-recover */
    data class FatalError(
        val userTitle: String,
        val userMessage: String,
        val suggestedActions: List<String> = emptyList(),
        val technicalDetails: String? = null
    ) : PlaybackHealthState()
    
    /** Device is offline, waiting for network to return */
    object OfflineWaiting : PlaybackHealthState()
    
    /** Returns true if in the fatal error state */
    val isError: Boolean
        get() = this is FatalError
    
    /** Returns true if in reconnecting/offline state */
    val isReconnecting: Boolean
        get() = this is Reconnecting || this is OfflineWaiting
    
    /** Returns true if playing, buffering, reconnecting or waiting for the network */
    val isActive: Boolean
        get() = this is Playing || this is Buffering || isReconnecting
}
