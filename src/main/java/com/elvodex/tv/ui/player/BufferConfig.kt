package com.elvodex.tv.ui.player

/**
 * Player buffer durations, in milliseconds.
 */
data class BufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int
)
