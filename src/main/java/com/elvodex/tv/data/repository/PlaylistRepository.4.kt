package com.elvodex.tv.data.repository

import android.util.Log
import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.toEntity
import com.elvodex.tv.data.realtime.RealtimeClient
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull

class PlaylistRepository(
    private val api: XtreamApi,
    private val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    private val cacheManager: CacheManager,
    private val realtimeClient: RealtimeClient,
    private val realtimeApi: RealtimeApi
) {

    companion object

    suspend fun refreshLiveStreams(): Result<Unit> {
        return try {
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = credentials
            val response = api.getLiveStreams(username, password)
            if (response.isSuccessful) {
                val streams = response.body() ?: return Result.failure(Exception("Empty response"))
                val entities = streams.map { it.toEntity() }
                // An empty list is returned as a failure instead of being stored, because
                // replaceAllStreams would otherwise wipe the streams already saved.
                if (entities.isEmpty()) {
                    Log.w("PlaylistRepository", "refreshLiveStreams: received empty list, skipping replace to avoid wiping existing data")
                    return Result.failure(Exception("Empty response"))
                }
                database.liveStreamDao().replaceAllStreams(entities)
                cacheManager.getCacheTimestampDataStore().updateLiveStreamsTimestamp()
                // All live categories are cleared before refilling, so a category absent from the
                // new list keeps no stale memory entry. Each category then gets its own slice: 10
                // streams across 3 categories means 3 puts.
                cacheManager.getMemoryCache().invalidateAllLiveStreams()
                entities.groupBy { it.categoryId }.forEach { (catId, items) ->
                    cacheManager.getMemoryCache().putLiveStreamsForCategory(catId, items)
                }
                Log.d("PlaylistRepository", "refreshLiveStreams: stored ${entities.size} streams across ${entities.map { it.categoryId }.distinct().size} categories")
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to fetch live streams: ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun refreshAllPlaylists(): Result<Unit> {
        return try {
            // This is recorded before the credentials check, so a run that fails for missing
            // credentials still counts as an attempt.
            cacheManager.markPlaylistRefreshAttempt()
            // The scope lets a missing-credentials case leave through return@coroutineScope as a
            // plain failure result.
            coroutineScope<Result<Unit>> {
                val credentials = credentialsDataStore.getCredentials().firstOrNull()
                    ?: return@coroutineScope Result.failure(Exception("No credentials"))
                val (username, password) = credentials

                // Get playlist categories
                val playlistCategories = database.playlistCategoryDao().getAllCategoriesOnce()

                // Fetch streams per category
                playlistCategories.forEach { cat ->
                    try {
                        // An exception, an unsuccessful response or a null body skips only that
                        // category and keeps its stored rows. The global timestamps below are
                        // still updated.
                        val streamsResponse = api.getLiveStreams(username, password, categoryId = cat.id)
                        if (streamsResponse.isSuccessful) {
                            streamsResponse.body()?.let { streams ->
                                val entities = streams.map { it.toEntity() }
                                database.playlistStreamDao().refreshPlaylistStreamsForCategory(cat.id, entities)
                                cacheManager.getMemoryCache().invalidatePlaylistStreamsForCategory(cat.id)
                                cacheManager.getMemoryCache().putPlaylistStreamsForCategory(cat.id, entities)
                                cacheManager.getCacheTimestampDataStore().updatePlaylistCategoryTimestamp(cat.id)
                            }
                        }
                    } catch (e: Exception) {
                        // ignore individual category failures
                    }
                }

                // update global timestamps
                cacheManager.updatePlaylistTimestamps()
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fast path: attempts a single-request full playlist snapshot via the Realtime API.
     * Missing credentials or an unresolvable playlist ID return a failure; any other error
     * falls back to the standard [refreshAllPlaylists] approach.
     */
    suspend fun refreshAllPlaylistsFast(): Result<Unit> {
        return try {
            val (username, password) = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))

            val normalizedPlaylistId = resolvePlaylistId(username, password)
                ?: return Result.failure(Exception("Could not resolve playlist ID"))

            val response = realtimeApi.getFullPlaylist(normalizedPlaylistId, username, password)
            // The snapshot is applied before the cursor is saved and realtime starts, so a throw
            // here skips both and falls back.
            processFullPlaylistSnapshot(response)

            // Save initial cursor for future realtime incremental updates
            response.cursor?.let { cursor ->
                realtimeClient.updateCursor(cursor)
            }

            // Start realtime updates for the current user
            startRealtimeForCurrentUserAsync()

            cacheManager.updatePlaylistTimestamps()
            Result.success(Unit)
        } catch (e: Exception) {
            // Only thrown errors reach this fallback. Missing credentials or an unresolved
            // playlist ID return before it.
            Log.w("PlaylistRepository", "Fast refresh failed, falling back to standard refresh", e)
            refreshAllPlaylists()
        }
    }
}
