package com.elvodex.tv.data.repository

import android.util.Log
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.VodInfoEntity
import java.util.Collections
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class PlaylistRepository(
    private val credentialsDataStore: CredentialsDataStore,
    private val database: AppDatabase,
    private val cacheManager: CacheManager
) {
    companion object {
        private const val TAG = "PlaylistRepository"
    }

    /**
     * Refresh VOD info by fetching from the API with concurrency control.
     * Only fetches info for streams that don't already have it in the Room database.
     */
    suspend fun refreshVodInfo(concurrency: Int = 4): Result<Unit> {
        val startTime = System.currentTimeMillis()
        return try {
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))

            val (username, password) = creds
            val streams = database.vodStreamDao().getAllStreamsOnce()
            // An empty stream list still counts as a completed refresh.
            if (streams.isEmpty()) {
                cacheManager.cacheTimestampDataStore.updateVodInfoTimestamp()
                return Result.success(Unit)
            }

            // Only fetch info for streams that don't already have it in Room
            val existingInfoIds = database.vodInfoDao().getAllStreamIds().toSet()
            // Streams that already have info are never re-fetched; this only fills gaps.
            val streamsNeedingInfo = streams.filter { it.streamId !in existingInfoIds }

            if (streamsNeedingInfo.isEmpty()) {
                Log.d(TAG, "refreshVodInfo: all ${streams.size} streams already have info, skipping fetch")
                cacheManager.cacheTimestampDataStore.updateVodInfoTimestamp()
            } else {
                Log.d(TAG, "refreshVodInfo: fetching info for ${streamsNeedingInfo.size} missing streams out of ${streams.size} total")
                // At most `concurrency` requests are in flight at once; the value must be positive
                // or Semaphore throws.
                val semaphore = Semaphore(concurrency)
                // The launched fetches may run on several threads at once, so results go into a
                // synchronized list to keep concurrent adds intact.
                val results = Collections.synchronizedList(mutableListOf<VodInfoEntity>())
                var successCount = 0
                var failureCount = 0

                // coroutineScope suspends until every launched fetch has finished, so the batch
                // insert below sees all collected results.
                coroutineScope {
                    streamsNeedingInfo.forEach { stream ->
                        launch {
                            semaphore.withPermit {
                                try {
                                    val response = api.getVodInfo(username, password, stream.streamId)
                                    if (response.isSuccessful) {
                                        // A successful response with no body yields no entity and
                                        // counts as neither a success nor a failure.
                                        val entity = response.body()?.toEntity(streamId = stream.streamId)
                                        if (entity != null) {
                                            results.add(entity)
                                            successCount++
                                        }
                                    } else {
                                        failureCount++
                                    }
                                } catch (e: Exception) {
                                    failureCount++
                                }
                            }
                        }
                    }
                }

                // Batch insert all collected results
                if (results.isNotEmpty()) {
                    database.vodInfoDao().insertInfoBatch(results)
                    cacheManager.cacheTimestampDataStore.updateVodInfoTimestamp()
                }

                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "refreshVodInfo: stored ${results.size} info entries (success=$successCount, failures=$failureCount) in ${duration}ms")
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "refreshVodInfo error", e)
            Result.failure(e)
        }
    }

}
