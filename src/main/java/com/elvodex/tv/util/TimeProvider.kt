package com.elvodex.tv.util

/**
 * Centralized time provider to cache system time calls and reduce computational overhead
 */
object TimeProvider {
    
    private var cachedTimeSeconds: Long = 0
    private var cachedTimeMillis: Long = 0
    private var lastUpdateMs: Long = 0
    
    // Cache time for 1 second
    private const val CACHE_DURATION_MS = 1000L
    
    /**
     * Get current time in seconds (cached for performance)
     */
    fun getCurrentTimeSeconds(): Long {
        val now = System.currentTimeMillis()
        
        // Update cache if it's at least 1 second old
        if (now - lastUpdateMs >= CACHE_DURATION_MS) {
            updateCache(now)
        }
        
        return cachedTimeSeconds
    }
    
    /**
     * Get current time in milliseconds (cached for performance)
     */
    fun getCurrentTimeMillis(): Long {
        val now = System.currentTimeMillis()
        
        // Update cache if it's at least 1 second old
        if (now - lastUpdateMs >= CACHE_DURATION_MS) {
            updateCache(now)
        }
        
        return cachedTimeMillis
    }
    
    /** The same cached seconds, read as a property. */
    val currentTimeSeconds: Long
        @JvmName("currentTimeSecondsValue") get() = getCurrentTimeSeconds()

    /** The same cached milliseconds, read as a property. */
    val currentTimeMillis: Long
        @JvmName("currentTimeMillisValue") get() = getCurrentTimeMillis()

    private fun updateCache(currentTime: Long) {
        cachedTimeMillis = currentTime
        // Integer division drops the remainder, so 10_999 ms becomes 10 s.
        cachedTimeSeconds = currentTime / 1000
        lastUpdateMs = currentTime
    }
}
