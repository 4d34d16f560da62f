package com.elvodex.tv.ui.player

/**
 * Built by toProfile from the playback mode and preferences.
 */
data class PlaybackProfile(
    val bufferConfig: BufferConfig,
    val openTimeoutMillis: Int,
    val allowRecovery: Boolean,
    val liveTargetOffsetMs: Int,
    val aggressiveAbr: Boolean,
    val shortTimeouts: Boolean,
    val allowRedirects: Boolean
)
