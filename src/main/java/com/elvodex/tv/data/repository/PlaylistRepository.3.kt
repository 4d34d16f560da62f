package com.elvodex.tv.data.repository

import android.util.Log
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.toEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

class PlaylistRepository(
    private val api: XtreamApi,
    private val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore
) {
    val cacheManager = CacheManager.getInstance(database)

    companion object {
        private const val TAG = "PlaylistRepository"
    }

    // ===== SERIES =====

    fun getSeriesByCategory(categoryId: String): Flow<List<SeriesStreamEntity>> = flow {
        // First, check memory cache
        val memoryCached = cacheManager.memoryCache.getSeriesStreamsForCategory(categoryId)
        // A memory hit is emitted first, and the database emission that follows may repeat the
        // same list.
        if (memoryCached != null) {
            emit(memoryCached)
        }

        // Then collect from Room database
        database.seriesStreamDao().getStreamsByCategory(categoryId).collect { entities ->
            if (entities.isNotEmpty()) {
                // Update memory cache
                cacheManager.memoryCache.putSeriesStreamsForCategory(categoryId, entities)
                emit(entities)
            } else {
                // Database is empty: check if we need to refresh from API
                val shouldRefresh = cacheManager.shouldRefreshSeries()
                val hasCategoryData = entities.any { it.categoryId == categoryId }

                if (shouldRefresh || !hasCategoryData) {
                    Log.d(TAG, "Database empty or stale for category $categoryId - fetching from API")
                    val result = refreshSeriesStreams(categoryId)

                    if (result.isSuccess) {
                        // Re-collect from database after refresh
                        val freshEntities = database.seriesStreamDao().getStreamsByCategoryOnce(categoryId)
                        cacheManager.memoryCache.putSeriesStreamsForCategory(categoryId, freshEntities)
                        emit(freshEntities)
                    } else {
                        Log.e(TAG, "Failed to refresh series streams: ${result.exceptionOrNull()?.message}")
                        // A failure is emitted as an empty list, so collectors see the same value
                        // as for a category with no series.
                        emit(emptyList())
                    }
                } else {
                    emit(emptyList())
                }
            }
        }
    }

    suspend fun shouldRefreshPlaylist(): Boolean {
        return cacheManager.shouldRefreshPlaylist()
    }
    suspend fun refreshLiveCategories(): Result<Unit> {
        return try {
            // Only the currently stored credentials are read; if there are none, no request is
            // made.
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))

            val (username, password) = creds
            val response = api.getLiveCategories(username, password)
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to fetch live categories: ${response.message()}"))
            }

            val categories = response.body()
                ?: return Result.failure(Exception("Empty response"))

            // The index keeps the server's order, so the third category gets order 2.
            val entities = categories.mapIndexed { index, category ->
                category.toEntity(orderIndex = index)
            }

            if (entities.isEmpty()) {
                // Guard: never wipe existing DB data with an empty API response
                Log.w(TAG, "refreshLiveCategories: received empty list, skipping replace to avoid wiping existing data")
                return Result.failure(Exception("Empty response"))
            }

            // Rows are replaced before the timestamp is updated, so a failed write leaves the old
            // timestamp and the next check still asks for a refresh.
            database.liveCategoryDao().replaceAllCategories(entities)
            cacheManager.cacheTimestampDataStore.updateLiveCategoriesTimestamp()

            // Update memory cache
            cacheManager.memoryCache.invalidateLiveCategories()
            cacheManager.memoryCache.putLiveCategories(entities)

            Log.d(TAG, "refreshLiveCategories: stored ${entities.size} categories")
            // Only the first 10 entries are logged, to keep log output short.
            entities.take(10).forEachIndexed { i, cat ->
                Log.d(TAG, "refreshLiveCategories: [$i] order=${cat.order} name='${cat.categoryName}' id=${cat.categoryId}")
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
