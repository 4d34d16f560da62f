package com.elvodex.tv

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.EpgSyncWorker
import com.elvodex.tv.data.sync.PlaylistSyncWorker
import com.elvodex.tv.data.sync.SyncWorkerFactory
import com.elvodex.tv.di.AppModuleDefinitions
import com.elvodex.tv.ui.player.PlayerManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Application class for Elvodex TV.
 * Initializes Koin DI and WorkManager background sync.
 */
class ElvoDexApplication : Application() {

    @OptIn(KoinInternalApi::class)
    override fun onCreate() {
        super.onCreate()

        // Initialize Koin
        startKoin {
            androidContext(this@ElvoDexApplication)
            // AppModuleDefinitions holds every binding the app resolves (appModule only a part).
            modules(module(moduleDeclaration = AppModuleDefinitions))
        }

        // Get Koin components for WorkManager
        val koin = GlobalContext.get()
        // Koin has to be started above first; these lookups fail if a type is not declared in
        // its module.
        val playlistRepository = koin.scopeRegistry.rootScope.get<PlaylistRepository>()
        val epgRepository = koin.scopeRegistry.rootScope.get<EpgRepository>()
        val cacheManager = koin.scopeRegistry.rootScope.get<CacheManager>()

        // Configure WorkManager with custom worker factory
        val workerFactory = SyncWorkerFactory(
            playlistRepository = playlistRepository,
            epgRepository = epgRepository,
            cacheManager = cacheManager,
            context = this
        )

        val workConfiguration = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

        // initialize must run before the first getInstance call below, and it throws if
        // WorkManager was already initialized in this process.
        WorkManager.initialize(this, workConfiguration)

        // Schedule periodic syncs
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "playlist_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            PlaylistSyncWorker.createWorkRequest()
        )

        // UPDATE keeps an already enqueued periodic job and applies the new request to it, so each
        // launch does not restart the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "epg_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            EpgSyncWorker.createWorkRequest()
        )

        // Also run an immediate sync
        val immediatePlaylistSync = OneTimeWorkRequest.Builder(PlaylistSyncWorker::class.java)
            .addTag("playlist_sync_immediate")
            .build()

        val immediateEpgSync = OneTimeWorkRequest.Builder(EpgSyncWorker::class.java)
            .addTag("epg_sync_immediate")
            .build()

        // KEEP drops this request while a job with the same name is still pending or running, so
        // repeated launches do not stack immediate syncs.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "playlist_sync_immediate",
            ExistingWorkPolicy.KEEP,
            immediatePlaylistSync
        )

        WorkManager.getInstance(this).enqueueUniqueWork(
            "epg_sync_immediate",
            ExistingWorkPolicy.KEEP,
            immediateEpgSync
        )
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Release the player once the UI is hidden or memory gets tighter
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            PlayerManager.releasePlayer()
        }
    }
}
