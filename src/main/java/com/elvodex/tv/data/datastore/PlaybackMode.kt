package com.elvodex.tv.data.datastore

/**
 * Playback mode for streaming performance.
 */
enum class PlaybackMode(
    val key: String,
    val label: String
) {
    /**
     * Blazing: minimal buffering.
     */
    BLAZING("blazing", "Blazing (minimal buffer)"),
    
    /**
     * Ultra Fast: the default mode.
     */
    ULTRA_FAST("ultra_fast", "Ultra Fast (default)"),
    
    /**
     * Fast: balanced mode.
     */
    FAST("fast", "Fast / Balanced"),
    
    /**
     * Slow: stable mode.
     */
    SLOW("slow", "Slow / Stable");
    
    companion object {
        fun fromKey(key: String): PlaybackMode {
            // Unknown or renamed keys fall back to ULTRA_FAST, so changing a key silently resets
            // saved choices.
            return entries.find { it.key == key } ?: ULTRA_FAST
        }
    }
}
