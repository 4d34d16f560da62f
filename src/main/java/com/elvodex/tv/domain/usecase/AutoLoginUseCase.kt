package com.elvodex.tv.domain.usecase

import android.util.Log
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.SyncManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Startup login that relies on cached data.
 * 
 * Strategy:
 * 1. Login autologin quickly
 * 2. Use cached live playlist for immediate playback START
 * 3. Defer heavy playlist refresh until later
 */
class AutoLoginUseCase(
    private val authRepository: AuthRepository,
    private val playlistRepository: PlaylistRepository,
    private val syncManager: SyncManager,
    private val cacheManager: CacheManager,
    private val epgRepository: EpgRepository
) {
    /**
     * success is false only when autoLogin returned null; the refresh flags are then always false
     * and carry no cache state.
     */
    data class Outcome(
        val success: Boolean,
        val needsPlaylistRefresh: Boolean,
        val needsEpgRefresh: Boolean
    )

    suspend operator fun invoke(): Result<Outcome> {
        return try {
            val autoLoginResult = authRepository.autoLogin()
            
            // A missing auto-login is reported as a successful Result with success = false;
            // Result.failure is kept for thrown exceptions.
            if (autoLoginResult == null) {
                Result.success(Outcome(false, false, false))
            } else {
                // Check what needs refresh (but don't do it yet)
                val needsPlaylistRefresh = cacheManager.shouldRefreshPlaylist()
                val needsEpgRefresh = cacheManager.shouldRefreshEpg()
                
                // Schedule background sync for later
                syncManager.scheduleSync()
                
                Result.success(Outcome(
                    success = true,
                    needsPlaylistRefresh = needsPlaylistRefresh,
                    needsEpgRefresh = needsEpgRefresh
                ))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Logs the startup data state; no refresh is performed here, heavy refresh is deferred.
     */
    suspend fun populateDataForStartup(needsPlaylistRefresh: Boolean, needsEpgRefresh: Boolean) {
        try {
            Log.d("AutoLoginUseCase", "Using cached live playlist for instant startup")
            
            // Logs only when at least one refresh is pending; nothing is refreshed here.
            if (needsPlaylistRefresh || needsEpgRefresh) {
                Log.d("AutoLoginUseCase", "Heavy refresh needed (playlist: ${needsPlaylistRefresh}, EPG: ${needsEpgRefresh}) - deferred until after playback starts")
            }
        } catch (e: Exception) {
            Log.w("AutoLoginUseCase", "Data population failed")
        }
    }
    
    /**
     * Triggers a delayed playlist refresh on a background thread.
     * The EPG flag is not used here.
     */
    suspend fun triggerDelayedHeavyRefresh(needsPlaylistRefresh: Boolean, needsEpgRefresh: Boolean) {
        // Only the playlist flag gates the work, so an EPG-only need returns at once without the
        // delay.
        if (!needsPlaylistRefresh) return
        
        // Wait before starting heavy work in background
        delay(2000)
        
        // Launch on background thread
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            // Only refresh playlist if needed
            if (needsPlaylistRefresh) {
                // This outer catch also covers an exception thrown by the standard refresh in the
                // fallback.
                try {
                    // Runs in its own IO scope, so the caller returns after the 2 s delay without
                    // awaiting this, and cancelling the caller does not stop it.
                    Log.d("AutoLoginUseCase", "Delayed refresh: Starting playlist refresh (deferred from startup)")
                    
                    // Try fast refresh first, fall back to the standard one
                    val result = try {
                        // Falls back only when the fast refresh throws; a failed Result from it is
                        // logged below without retrying.
                        playlistRepository.refreshAllPlaylistsFast()
                    } catch (e: Exception) {
                        Log.d("AutoLoginUseCase", "Fast playlist refresh not available, falling back to standard refresh", e)
                        playlistRepository.refreshAllPlaylists()
                    }
                    
                    if (result.isSuccess) {
                        Log.d("AutoLoginUseCase", "Delayed refresh: Playlist refresh completed")
                    } else {
                        Log.w("AutoLoginUseCase", "Delayed refresh: Playlist refresh failed")
                    }
                } catch (e: Exception) {
                    Log.w("AutoLoginUseCase", "Delayed refresh failed", e)
                }
            }
        }
    }
}
