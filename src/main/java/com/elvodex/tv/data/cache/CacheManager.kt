package com.elvodex.tv.data.cache

import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class CacheManager(
    @get:JvmName("cacheTimestampDataStoreValue")
    val cacheTimestampDataStore: CacheTimestampDataStore
) {
    
    @get:JvmName("memoryCacheValue")
    val memoryCache = MemoryCache()

    fun getMemoryCache(): MemoryCache = memoryCache

    fun getCacheTimestampDataStore(): CacheTimestampDataStore = cacheTimestampDataStore
    
    /**
     * All values are milliseconds; the trailing L makes each product a Long, e.g. 12 hours is
     * 43,200,000.
     */
    companion object {
        // Playlist cache expires after 12 hours
        const val MAX_PLAYLIST_CACHE_AGE_MS = 12 * 60 * 60 * 1000L // 12 hours
        
        // EPG cache expires after 6 hours
        const val MAX_EPG_CACHE_AGE_MS = 6 * 60 * 60 * 1000L // 6 hours
        
        // Minimum time between refresh attempts
        const val MIN_PLAYLIST_REFRESH_INTERVAL_MS = 15 * 60 * 1000L // 15 minutes
        const val MIN_EPG_REFRESH_INTERVAL_MS = 15 * 60 * 1000L // 15 minutes
        
        // EPG cache freshness for app startup (longer than normal)
        const val APP_STARTUP_EPG_FRESHNESS_MS = 30 * 60 * 1000L // 30 minutes
    }
    
    suspend fun shouldRefreshPlaylist(): Boolean {
        val latestUpdate = getLatestPlaylistTimestamp()
        val lastAttempt = cacheTimestampDataStore.getPlaylistRefreshAttempt()
        val currentTime = System.currentTimeMillis()
        
        // If no data exists, try to refresh if we haven't attempted recently
        if (latestUpdate == null) {
            // With no attempt recorded this refreshes at once; otherwise an attempt 10 minutes ago
            // gives false and 16 minutes ago gives true, and exactly 15 minutes gives false.
            return lastAttempt == null || (currentTime - lastAttempt) > MIN_PLAYLIST_REFRESH_INTERVAL_MS
        }
        
        // If data exists, refresh once it is older than either limit
        val dataAge = currentTime - latestUpdate
        return dataAge > MAX_PLAYLIST_CACHE_AGE_MS || 
               (currentTime - latestUpdate) > MIN_PLAYLIST_REFRESH_INTERVAL_MS
    }
    
    suspend fun shouldRefreshEpg(): Boolean {
        val lastUpdate = cacheTimestampDataStore.getEpgLastUpdate()
        val lastAttempt = cacheTimestampDataStore.getEpgRefreshAttempt()
        val currentTime = System.currentTimeMillis()
        
        // If no data exists, try to refresh if we haven't attempted recently
        if (lastUpdate == null) {
            return lastAttempt == null || (currentTime - lastAttempt) > MIN_EPG_REFRESH_INTERVAL_MS
        }
        
        // If data exists, refresh once it is older than either limit
        val dataAge = currentTime - lastUpdate
        return dataAge > MAX_EPG_CACHE_AGE_MS || 
               (currentTime - lastUpdate) > MIN_EPG_REFRESH_INTERVAL_MS
    }
    
    /**
     * The strict comparison means data exactly 15 minutes old is no longer fresh.
     */
    suspend fun isPlaylistCacheFresh(): Boolean {
        val latestUpdate = getLatestPlaylistTimestamp()
        val currentTime = System.currentTimeMillis()
        return latestUpdate != null && 
               (currentTime - latestUpdate) < MIN_PLAYLIST_REFRESH_INTERVAL_MS // Use shorter freshness period
    }
    
    suspend fun isEpgCacheFresh(): Boolean {
        val lastUpdate = cacheTimestampDataStore.getEpgLastUpdate()
        val currentTime = System.currentTimeMillis()
        return lastUpdate != null && 
               (currentTime - lastUpdate) < MIN_EPG_REFRESH_INTERVAL_MS // Use shorter freshness period
    }
    
    /**
     * With the 30-minute window, EPG data 20 minutes old counts as fresh here but not for
     * isEpgCacheFresh.
     */
    suspend fun isEpgCacheFreshForStartup(): Boolean {
        val lastUpdate = cacheTimestampDataStore.getEpgLastUpdate()
        val currentTime = System.currentTimeMillis()
        return lastUpdate != null && 
               (currentTime - lastUpdate) < APP_STARTUP_EPG_FRESHNESS_MS // Use longer freshness period for startup
    }
    
    /**
     * coroutineScope returns only after all eight writes finish; if one fails, the others are
     * cancelled and the exception propagates.
     */
    suspend fun updatePlaylistTimestamps() = coroutineScope {
        // Update all playlist-related timestamps in parallel
        val liveCategoriesJob = async { cacheTimestampDataStore.updateLiveCategoriesTimestamp() }
        val liveStreamsJob = async { cacheTimestampDataStore.updateLiveStreamsTimestamp() }
        val vodCategoriesJob = async { cacheTimestampDataStore.updateVodCategoriesTimestamp() }
        val vodStreamsJob = async { cacheTimestampDataStore.updateVodStreamsTimestamp() }
        val seriesCategoriesJob = async { cacheTimestampDataStore.updateSeriesCategoriesTimestamp() }
        val seriesStreamsJob = async { cacheTimestampDataStore.updateSeriesStreamsTimestamp() }
        val vodInfoJob = async { cacheTimestampDataStore.updateVodInfoTimestamp() }
        val seriesInfoJob = async { cacheTimestampDataStore.updateSeriesInfoTimestamp() }
        
        // Wait for all tasks to complete
        liveCategoriesJob.await()
        liveStreamsJob.await()
        vodCategoriesJob.await()
        vodStreamsJob.await()
        seriesCategoriesJob.await()
        seriesStreamsJob.await()
        vodInfoJob.await()
        seriesInfoJob.await()
    }
    
    suspend fun updateEpgTimestamp() {
        cacheTimestampDataStore.updateEpgTimestamp()
    }
    
    /**
     * One section never recorded makes the whole playlist count as missing; otherwise the oldest
     * value wins, e.g. sections at 1000 and 5000 ms give 1000.
     */
    private suspend fun getLatestPlaylistTimestamp(): Long? {
        // Get all playlist timestamps and return the oldest one
        // This ensures we refresh if ANY of the playlist data is stale
        val timestamps = listOf(
            cacheTimestampDataStore.getLiveCategoriesLastUpdate(),
            cacheTimestampDataStore.getLiveStreamsLastUpdate(),
            cacheTimestampDataStore.getVodCategoriesLastUpdate(),
            cacheTimestampDataStore.getVodStreamsLastUpdate(),
            cacheTimestampDataStore.getSeriesCategoriesLastUpdate(),
            cacheTimestampDataStore.getSeriesStreamsLastUpdate(),
            cacheTimestampDataStore.getVodInfoLastUpdate(),
            cacheTimestampDataStore.getSeriesInfoLastUpdate()
        )
        
        // If any timestamp is null, consider it stale and return null
        if (timestamps.any { it == null }) {
            // Null sends shouldRefreshPlaylist into its attempt-throttled branch and makes
            // isPlaylistCacheFresh return false.
            return null
        }
        
        // Return the oldest timestamp
        return timestamps.filterNotNull().minOrNull()
    }
    
    suspend fun clearAllCaches() {
        cacheTimestampDataStore.clearAllTimestamps()
        memoryCache.clearAll()
    }
    
    /**
     * The attempt time is kept apart from the data timestamps and is only consulted when no
     * complete data exists.
     */
    suspend fun markPlaylistRefreshAttempt() {
        cacheTimestampDataStore.updatePlaylistRefreshAttempt()
    }
    
    suspend fun markEpgRefreshAttempt() {
        cacheTimestampDataStore.updateEpgRefreshAttempt()
    }
    
    /**
     * Each field reads the clock and store separately, and the two should-refresh calls read them
     * again, so ages and flags can reflect slightly different moments.
     */
    suspend fun getCacheStatus(): CacheStatus {
        val currentTime = System.currentTimeMillis()
        val latestPlaylistUpdate = getLatestPlaylistTimestamp()
        val epgUpdate = cacheTimestampDataStore.getEpgLastUpdate()
        
        return CacheStatus(
            playlistCacheAgeMs = latestPlaylistUpdate?.let { currentTime - it },
            epgCacheAgeMs = epgUpdate?.let { currentTime - it },
            playlistNeedsRefresh = shouldRefreshPlaylist(),
            epgNeedsRefresh = shouldRefreshEpg()
        )
    }
}
