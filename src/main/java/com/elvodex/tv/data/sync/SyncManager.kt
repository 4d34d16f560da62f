/*
 * Schedules and cancels the app's two periodic background syncs, playlist and EPG, as uniquely
 * named WorkManager jobs.
 */
package com.elvodex.tv.data.sync

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager

class SyncManager(
    private val workManager: WorkManager
) {
    
    fun scheduleSync() {
        // Schedule playlist sync
        val playlistSyncRequest = PlaylistSyncWorker.createWorkRequest()
        // KEEP leaves an already-enqueued job with this name untouched, so calling scheduleSync on
        // every launch does not reset its timer.
        workManager.enqueueUniquePeriodicWork(
            "playlist_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            playlistSyncRequest
        )
        
        // Schedule EPG sync every 12 hours
        val epgSyncRequest = EpgSyncWorker.createWorkRequest()
        workManager.enqueueUniquePeriodicWork(
            EpgSyncWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            epgSyncRequest
        )
    }
    
    fun cancelAllSync() {
        // These names must match the ones used in scheduleSync, or the jobs keep running.
        workManager.cancelUniqueWork("playlist_sync")
        workManager.cancelUniqueWork(EpgSyncWorker.WORK_NAME)
    }
}
