package com.elvodex.tv.data.datastore

/**
 * Playback preferences for live streaming performance.
 */
data class PlaybackPreferences(
    /** Enable faster startup */
    val fastStartMode: Boolean,
    
    /** Enable low-latency live mode */
    val lowLatency: Boolean,
    
    /** Increase ABR aggressiveness */
    val aggressiveAbr: Boolean,
    
    /** Rebuffer padding (ms) */
    val rebufferPaddingMs: Int,
    
    /** Live target offset (ms) */
    val liveTargetOffsetMs: Int,
    
    /** Enable short timeouts */
    val shortTimeouts: Boolean,
    
    /** Prefer hardware decode paths */
    val hardwareDecodePreferred: Boolean,
    
    /** Allow following redirects */
    val allowRedirects: Boolean,
    
    /** Playback mode */
    val playbackMode: PlaybackMode
)
