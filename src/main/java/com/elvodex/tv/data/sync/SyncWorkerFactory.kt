/*
 * Builds the sync workers with the repositories and cache manager they need. WorkManager calls
 * createWorker with the worker's class name, and the factory matches that name to pick a
 * constructor.
 */
package com.elvodex.tv.data.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository

class SyncWorkerFactory(
    private val playlistRepository: PlaylistRepository,
    private val epgRepository: EpgRepository,
    private val cacheManager: CacheManager,
    private val context: Context
) : WorkerFactory() {
    
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // Names are compared as fully qualified class names. Returning null for any other worker
        // lets WorkManager fall back to its default reflection-based creation.
        return when (workerClassName) {
            PlaylistSyncWorker::class.java.name -> {
                PlaylistSyncWorker(appContext, workerParameters, playlistRepository)
            }
            EpgSyncWorker::class.java.name -> {
                EpgSyncWorker(appContext, workerParameters, epgRepository, cacheManager)
            }
            else -> null
        }
    }
}
