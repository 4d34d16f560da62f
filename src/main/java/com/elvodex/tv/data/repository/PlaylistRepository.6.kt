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

    // Refreshes cached VOD streams from the server, prunes stale entries, stores the new ones
    // and updates the cache timestamp.
    suspend fun refreshVodStreams(): Result<Unit> {
        return try {
            val startTime = System.currentTimeMillis()

            // Only the first emission is read. With no credentials, the call fails before any
            // network request.
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = credentials

            val response = api.getVodStreams(username, password)

            if (response.isSuccessful) {
                val streams = response.body() ?: return Result.failure(Exception("Empty response"))

                val streamEntities = streams.map { it.toEntity() }

                // An empty list is a failure rather than a refresh, because pruning against an
                // empty ID set would delete every stored stream.
                if (streamEntities.isEmpty()) {
                    Log.w(TAG, "refreshVodStreams: empty list returned, keeping existing to avoid wipe")
                    return Result.failure(Exception("Empty response"))
                }

                // Detect removed streams before the DB update so we can evict in-memory cache
                val existingStreams = database.vodStreamDao().getAllStreamsOnce()
                // A set gives fast membership checks. For existing IDs {1,2,3} and fetched
                // {2,3,4}, only stream 1 counts as removed.
                val newStreamIds = streamEntities.map { it.streamId }.toSet()
                val removedStreams = existingStreams.filter { it.streamId !in newStreamIds }

                if (removedStreams.isNotEmpty()) {
                    val removedIds = removedStreams.map { it.streamId }
                    // Clean vod_info rows for removed movies
                    database.vodInfoDao().deleteInfoNotIn(newStreamIds.toList())
                    // Invalidate in-memory caches for affected categories and movie detail
                    removedStreams.forEach { stream ->
                        cacheManager.memoryCache.invalidateVodStreamsForCategory(stream.categoryId)
                        cacheManager.memoryCache.invalidateVodInfo(stream.streamId)
                    }
                    Log.d(TAG, "refreshVodStreams: pruned ${removedIds.size} stale VOD streams")
                }

                // Prune DB: remove stale rows, then insert fresh data
                database.vodStreamDao().deleteStreamsNotIn(newStreamIds.toList())
                database.vodStreamDao().insertStreams(streamEntities)

                // The timestamp moves only after the delete and insert finish. If either throws,
                // the catch returns a failure and the old timestamp stays.
                cacheManager.cacheTimestampDataStore.updateVodStreamsTimestamp()

                // This refills the category caches from the fetched list. A category whose streams
                // were all removed stays invalidated, since it has no group here.
                streamEntities.groupBy { it.categoryId }.forEach { (categoryId, streams) ->
                    cacheManager.memoryCache.putVodStreamsForCategory(categoryId, streams)
                }

                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "refreshVodStreams: stored ${streamEntities.size} streams across ${streamEntities.map { it.categoryId }.distinct().size} categories in ${duration}ms")
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to fetch VOD streams: ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
