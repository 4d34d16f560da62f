/*
 * Runs WorkManager's background refresh of EPG data through EpgRepository, but skips the refresh
 * when cached data is still fresh. The companion builds the 12-hour periodic request, and
 * SyncManager enqueues it under WORK_NAME. doWork runs on the IO dispatcher and picks a freshness
 * rule based on whether the request carries the immediate tag. It then calls refreshEpg and maps
 * the outcome to a WorkManager result.
 */
package com.elvodex.tv.data.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.EpgRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Besides the standard worker parameters, the constructor needs a repository and a cache manager,
 * so the default reflection-based factory cannot build it; SyncWorkerFactory supplies them.
 */
class EpgSyncWorker(
    private val context: Context,
    workerParams: WorkerParameters,
    private val epgRepository: EpgRepository,
    private val cacheManager: CacheManager
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "EpgSyncWorker"
        const val WORK_NAME = "epg_sync"
        
        fun createWorkRequest(): PeriodicWorkRequest {
            // A run only starts once a connected network is available, and the interval is counted
            // between runs.
            return PeriodicWorkRequestBuilder<EpgSyncWorker>(12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }
    
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        try {
            // Periodic requests from createWorkRequest add no tags, so they take the
            // shouldRefreshEpg path; only requests tagged with this exact string use the startup
            // threshold.
            val isImmediateSync = tags.contains("epg_sync_immediate")
            
            // For immediate syncs, check cache freshness using startup threshold
            if (isImmediateSync) {
                val isFresh = cacheManager.isEpgCacheFreshForStartup()
                if (isFresh) {
                    Log.d(TAG, "Skipping EPG refresh on startup - cache is fresh (< 30 minutes old). WebSocket will handle updates.")
                    return@withContext ListenableWorker.Result.success()
                }
            }
            
            // For periodic syncs, check if refresh is needed based on normal cache freshness
            if (!isImmediateSync && !epgRepository.shouldRefreshEpg()) {
                Log.d(TAG, "Skipping EPG refresh - cache is still fresh")
                return@withContext ListenableWorker.Result.success()
            }
            
            // Force sync for immediate requests OR when actually needed
            val result = epgRepository.refreshEpg()
            // A refresh that returns a failed Result asks WorkManager to retry with backoff, while
            // a thrown exception below ends this run with failure and no retry.
            if (result.isSuccess) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
        } catch (e: Exception) {
            Log.e(TAG, "EPG sync failed", e)
            ListenableWorker.Result.failure()
        }
    }
}
