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
     * Refresh a single VOD item: VOD list entry and getVodInfo, then update DB and info cache.
     * When the stream is missing from the provider's list, deletes local entries that are
     * no longer present in that list.
     */
    suspend fun refreshSingleVodItem(streamId: String): Result<Unit> {
        return try {
            // Only the first emitted credentials are used; no emission yields a failure.
            val (username, password) = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val listResponse = api.getVodStreams(username, password)
            if (listResponse.isSuccessful && listResponse.body() != null) {
                val streams = listResponse.body()!!
                // Skip the update when the server returns an empty list.
                if (streams.isEmpty()) {
                    // Returning here also skips the info fetch below, so an empty list leaves both
                    // tables and caches untouched.
                    Log.w(TAG, "refreshSingleVodItem: empty stream list, skipping update")
                    return Result.success(Unit)
                }
                val match = streams.find { it.streamId == streamId }
                val entity = match?.toEntity()
                if (entity != null) {
                    database.vodStreamDao().insertStream(entity)
                    // Drops the cached category list so the next read sees the updated row.
                    cacheManager.getMemoryCache().invalidateVodStreamsForCategory(entity.categoryId)
                    Log.d(TAG, "refreshSingleVodItem: updated streamId=$streamId")
                } else {
                    val existing = database.vodStreamDao().getStreamById(streamId)
                    if (existing != null) {
                        // Stream no longer in the server list: remove local entries missing from it.
                        val currentStreamIds = streams.map { it.streamId }.toSet()
                        if (currentStreamIds.isNotEmpty()) {
                            // Sweeps every stored entry whose id is absent from the list, not just
                            // this streamId; info rows are removed before stream rows.
                            database.vodInfoDao().deleteInfoNotIn(currentStreamIds.toList())
                            database.vodStreamDao().deleteStreamsNotIn(currentStreamIds.toList())
                        }
                        cacheManager.getMemoryCache().invalidateVodStreamsForCategory(existing.categoryId)
                        cacheManager.getMemoryCache().invalidateVodInfo(streamId)
                        Log.d(TAG, "refreshSingleVodItem: removed deleted streamId=$streamId")
                    }
                }
            }
            // Fetch VOD info only when none is stored locally.
            val existingInfo = database.vodInfoDao().getInfo(streamId)
            // Reached even when the list request failed or returned no body. Existing info is
            // never refreshed here.
            if (existingInfo == null) {
                val infoResponse = api.getVodInfo(username, password, vodId = streamId)
                if (infoResponse.isSuccessful && infoResponse.body() != null) {
                    // Read after the list step, so this is the row just inserted, or null if it
                    // was removed or never stored.
                    val stream = database.vodStreamDao().getStreamById(streamId)
                    val entity = infoResponse.body()!!.toEntity(streamId, stream)
                    database.vodInfoDao().insertInfo(entity)
                    cacheManager.getMemoryCache().putVodInfo(streamId, entity)
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "refreshSingleVodItem error for streamId=$streamId", e)
            Result.failure(e)
        }
    }
}
