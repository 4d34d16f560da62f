package com.elvodex.tv.ui.player

/**
 * File-private, so only code in this file can create or read profiles.
 */
private data class PlaybackProfile(
    val bufferConfig: BufferConfig,
    val liveTargetOffsetMs: Int,
    val aggressiveAbr: Boolean,
    val shortTimeouts: Boolean,
    val allowRedirects: Boolean
)
