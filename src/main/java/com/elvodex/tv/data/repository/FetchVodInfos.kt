package com.elvodex.tv.data.repository

import android.util.Log

import com.elvodex.tv.data.model.VodInfoEntity
import com.elvodex.tv.data.model.VodStreamEntity
import com.elvodex.tv.data.model.toEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches full VOD info for [streamsNeedingInfo].
 *
 * Requests run in parallel on [Dispatchers.IO], limited by [semaphore]. Successful responses are
 * added to [results] and put into the memory cache; failures are counted and logged per stream.
 * The counters are changed under the lock of [results], which must be a synchronized list.
 */
internal suspend fun CoroutineScope.fetchVodInfos(
    streamsNeedingInfo: List<VodStreamEntity>,
    semaphore: Semaphore,
    repository: PlaylistRepository,
    username: String,
    password: String,
    failureCount: Ref.IntRef,
    results: MutableList<VodInfoEntity>,
    successCount: Ref.IntRef,
): List<Int> = streamsNeedingInfo.map { vodStream ->
    async(Dispatchers.IO) {
        // At most as many requests run at once as the semaphore has permits; the rest wait here
        // for a permit.
        semaphore.withPermit {
            try {
                val vodInfoResponse = repository.api.getVodInfo(
                    username = username,
                    password = password,
                    vodId = vodStream.streamId,
                )
                // A non-2xx status and a null body are both counted as failures, but only
                // exceptions are logged.
                val vodInfo = if (vodInfoResponse.isSuccessful) vodInfoResponse.body() else null
                if (vodInfo != null) {
                    val entity = vodInfo.toEntity(vodStream.streamId, vodStream)
                    results += entity
                    // Add directly to the memory cache as well.
                    repository.cacheManager.memoryCache.putVodInfo(vodStream.streamId, entity)
                    synchronized(results) { successCount.element++ }
                } else {
                    synchronized(results) { failureCount.element++ }
                }
            } catch (e: Exception) {
                synchronized(results) { failureCount.element++ }
                Log.w("PlaylistRepository", "refreshVodInfo: failed for streamId=${vodStream.streamId}", e)
            }
        }
    }
}.awaitAll()
