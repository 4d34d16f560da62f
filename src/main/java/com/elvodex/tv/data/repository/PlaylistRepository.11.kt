package com.elvodex.tv.data.repository

import android.util.Log
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.toEntity
import kotlinx.coroutines.flow.firstOrNull

class PlaylistRepository(
    private val api: XtreamApi,
    private val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    private val cacheManager: CacheManager
) {
    companion object {
        private const val TAG = "PlaylistRepository"
    }

    /**
     * Every failure path, including thrown exceptions, comes back as Result.failure instead of
     * propagating.
     */
    suspend fun refreshSeriesStreams(): Result<Unit> {
        val startTime = System.currentTimeMillis()
        try {
            // Only the first emission is read. A flow that ends without emitting also yields null.
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
            if (credentials == null) {
                return Result.failure(Exception("No credentials"))
            }
            val (username, password) = credentials
            val response = api.getSeries(username = username, password = password)
            Log.d(TAG, "refreshSeriesStreams: status=${response.code()} message=${response.message()}")
            Log.i(TAG, "SERIES_API streams status=${response.code()} msg=${response.message()} success=${response.isSuccessful}")

            if (!response.isSuccessful) {
                Log.w(TAG, "refreshSeriesStreams: failed code=${response.code()} message=${response.message()}")
                Log.i(TAG, "SERIES_API streams failed code=${response.code()} msg=${response.message()}")
                return Result.failure(Exception("Failed to fetch series streams: ${response.message()}"))
            }

            val streamDtos = response.body()
            if (streamDtos == null) {
                Log.w(TAG, "refreshSeriesStreams: empty body")
                Log.i(TAG, "SERIES_API streams empty-body")
                return Result.failure(Exception("Empty response"))
            }
            val entities = streamDtos.map { it.toEntity() }

            // An empty list would mark every stored series as removed and prune them all, so it is
            // reported as a failure and the stored rows stay as they are.
            if (entities.isEmpty()) {
                Log.w(TAG, "refreshSeriesStreams: empty list returned, keeping existing to avoid wipe")
                return Result.failure(Exception("Empty response"))
            }

            val dao = database.seriesStreamDao()
            val previousStreams = dao.getAllStreamsOnce()
            // Example: stored ids {1, 2, 3} and incoming {2, 3, 4} leave series 1 as removed.
            val incomingSeriesIds = entities.map { it.seriesId }.toSet()
            val removedStreams = previousStreams.filter { it.seriesId !in incomingSeriesIds }

            // Episodes and info for removed series are deleted before their stream rows. The
            // matching in-memory entries are dropped too, so nothing stale is served from memory.
            if (removedStreams.isNotEmpty()) {
                val removedIds = removedStreams.map { it.seriesId }
                database.seriesEpisodeDao().deleteEpisodesForSeries(removedIds)
                database.seriesInfoDao().deleteInfoByIds(removedIds)
                database.seriesStreamDao().deleteStreamsByIds(removedIds)
                removedStreams.forEach { stream ->
                    cacheManager.getMemoryCache().invalidateSeriesStreamsForCategory(stream.categoryId)
                    cacheManager.getMemoryCache().invalidateSeriesEpisodes(stream.seriesId)
                    cacheManager.getMemoryCache().invalidateSeriesInfo(stream.seriesId)
                }
                Log.i(TAG, "refreshSeriesStreams: pruned stale seriesIds=${removedIds.size}")
            }

            // Delete obsolete series streams not in the incoming list to avoid stale rows
            database.seriesStreamDao().deleteStreamsNotIn(incomingSeriesIds.toList())

            // The timestamp is updated only after the insert returns, so a throwing insert leaves
            // it unchanged.
            database.seriesStreamDao().insertStreams(entities)
            // Update timestamp after successful refresh
            cacheManager.getCacheTimestampDataStore().updateSeriesStreamsTimestamp()

            // Pre-populate per-category in-memory cache
            val grouped = entities.groupBy { it.categoryId }
            // Only categories present in the incoming list are filled here.
            grouped.forEach { (catId, list) ->
                cacheManager.getMemoryCache().putSeriesStreamsForCategory(catId, list)
            }

            // Ensure categories exist for the categoryIds returned by the API
            ensureSeriesCategoriesExist(entities)

            val duration = System.currentTimeMillis() - startTime
            Log.d(TAG, "refreshSeriesStreams: stored ${entities.size} streams across ${entities.map { it.categoryId }.distinct().size} categories in ${duration}ms")
            Log.i(TAG, "SERIES_API streams stored=${entities.size} categories=${entities.map { it.categoryId }.distinct().size} duration=${duration}ms")
            return Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "refreshSeriesStreams error", e)
            Log.i(TAG, "SERIES_API streams exception=${e.message}")
            return Result.failure(e)
        }
    }

}
