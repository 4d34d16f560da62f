/*
 * Keeps the playlist cache current as a WorkManager background job that runs every six hours
 * whenever a network connection is available. Each run first asks the repository whether the
 * cached playlist is stale. A run tagged for an immediate sync skips that check. It then refreshes
 * live, VOD and series categories and streams concurrently and waits for all six. Any reported
 * refresh failure asks WorkManager to retry, and a caught exception ends the run as failed.
 */
package com.elvodex.tv.data.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import com.elvodex.tv.data.repository.PlaylistRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * The extra repository parameter means WorkManager's default factory, which only passes context
 * and parameters, cannot build this worker, so a custom WorkerFactory must supply the repository.
 */
class PlaylistSyncWorker(
    private val context: Context,
    workerParams: WorkerParameters,
    private val playlistRepository: PlaylistRepository
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "PlaylistSyncWorker"
        const val WORK_NAME = "playlist_sync"
        
        /**
         * Builds a six-hour periodic request whose runs only start while the device has a
         * connected network.
         */
        fun createWorkRequest(): PeriodicWorkRequest {
            return PeriodicWorkRequestBuilder<PlaylistSyncWorker>(
                6, TimeUnit.HOURS
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }
    
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Requests carrying this tag bypass the freshness check below, so they always refresh.
            val isImmediateSync = tags.contains("playlist_sync_immediate")
            
            // Check if we should refresh (unless it's an immediate sync)
            if (!isImmediateSync && !playlistRepository.shouldRefreshPlaylist()) {
                Log.d(TAG, "Skipping playlist refresh - cache is still fresh")
                return@withContext Result.success()
            }
            
            Log.d(TAG, "Starting playlist sync (immediate=$isImmediateSync)")
            val startTime = System.currentTimeMillis()
            
            // Refresh all playlist data in parallel
            val liveCategoriesJob = async { playlistRepository.refreshLiveCategories() }
            val liveStreamsJob = async { playlistRepository.refreshLiveStreams() }
            val vodCategoriesJob = async { playlistRepository.refreshVodCategories() }
            val vodStreamsJob = async { playlistRepository.refreshVodStreams() }
            val seriesCategoriesJob = async { playlistRepository.refreshSeriesCategories() }
            val seriesStreamsJob = async { playlistRepository.refreshSeriesStreams() }
            
            // All six refreshes are already running, so waiting on them in this order costs about
            // as long as the slowest one; for refreshes taking 1s, 2s and 3s, the wait is roughly
            // 3s rather than 6s.
            val results = listOf(
                liveCategoriesJob.await(),
                liveStreamsJob.await(),
                vodCategoriesJob.await(),
                vodStreamsJob.await(),
                seriesCategoriesJob.await(),
                seriesStreamsJob.await()
            )
            
            val duration = System.currentTimeMillis() - startTime
            Log.d(TAG, "Playlist sync completed in ${duration}ms")
            
            // Check if any operations failed
            val hasFailures = results.any { it.isFailure }
            // One failed refresh retries the whole batch, so refreshes that succeeded run again on
            // the next attempt.
            if (hasFailures) {
                return@withContext Result.retry()
            }
            
            Result.success()
            
        } catch (e: Exception) {
            Log.e(TAG, "Playlist sync failed", e)
            // A failure result is final for this run; unlike a retry, WorkManager does not
            // reschedule it with backoff.
            Result.failure()
        }
    }
}
