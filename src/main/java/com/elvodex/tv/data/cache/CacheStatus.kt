package com.elvodex.tv.data.cache

/**
 * Cache status information
 */
data class CacheStatus(
    val playlistCacheAgeMs: Long?,
    val epgCacheAgeMs: Long?,
    val playlistNeedsRefresh: Boolean,
    val epgNeedsRefresh: Boolean
)
