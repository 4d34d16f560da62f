package com.elvodex.tv.data.repository

import android.util.Log
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.toEntity
import kotlinx.coroutines.flow.firstOrNull

/**
 * Repository backed by a memory cache, the Room database and the Xtream API.
 * 
 * Data fetched from the network is stored in Room and in the memory cache,
 * and the matching cache timestamp is updated.
 */
class PlaylistRepository(
    private val api: XtreamApi,
    private val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    private val cacheManager: CacheManager
) {
    /**
     * Reports every outcome as a Result instead of throwing, so callers must check for failure.
     */
    suspend fun refreshSeriesCategories(): Result<Unit> {
        val startTime = System.currentTimeMillis()
        return try {
            // Takes only the first stored credentials value; null means none are saved, and no
            // request is made.
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
            if (credentials == null) {
                return Result.failure(Exception("No credentials"))
            }
            val (username, password) = credentials
            
            val response = api.getSeriesCategories(username, password)
            Log.d("PlaylistRepository", "refreshSeriesCategories: status=${response.code()} message=${response.message()}")
            Log.i("PlaylistRepository", "SERIES_API categories status=${response.code()} msg=${response.message()} success=${response.isSuccessful}")
            
            if (response.isSuccessful) {
                val categories = response.body()
                // A successful status can still carry a null body; that counts as failure and
                // nothing is stored.
                if (categories != null) {
                    // An empty list still counts as success and updates the timestamp. Writes run
                    // in order Room, timestamp, memory cache, so an exception midway leaves Room
                    // updated without a fresh timestamp.
                    val seriesCategoryEntities = categories.map { it.toEntity() }
                    
                    // Store in Room database
                    database.seriesCategoryDao().insertCategories(seriesCategoryEntities)
                    
                    // Update cache timestamp
                    cacheManager.cacheTimestampDataStore.updateSeriesCategoriesTimestamp()
                    
                    // Update memory cache
                    cacheManager.memoryCache.putSeriesCategories(seriesCategoryEntities)
                    
                    // Covers the credentials read, the request and all three writes.
                    val duration = System.currentTimeMillis() - startTime
                    Log.d("PlaylistRepository", "refreshSeriesCategories: stored ${seriesCategoryEntities.size} categories in ${duration}ms")
                    Log.i("PlaylistRepository", "SERIES_API categories stored=${seriesCategoryEntities.size} duration=${duration}ms")
                    Result.success(Unit)
                } else {
                    Log.w("PlaylistRepository", "refreshSeriesCategories: empty body")
                    Log.i("PlaylistRepository", "SERIES_API categories empty-body")
                    Result.failure(Exception("Empty response"))
                }
            } else {
                Log.w("PlaylistRepository", "refreshSeriesCategories: failed code=${response.code()} message=${response.message()}")
                Log.i("PlaylistRepository", "SERIES_API categories failed code=${response.code()} msg=${response.message()}")
                Result.failure(Exception("Failed to fetch series categories: ${response.message()}"))
            }
        } catch (e: Exception) {
            // Also catches errors from the credentials read, mapping and database writes.
            Log.w("PlaylistRepository", "refreshSeriesCategories error", e)
            Log.i("PlaylistRepository", "SERIES_API categories exception=${e.message}")
            Result.failure(e)
        }
    }
    companion object
}
