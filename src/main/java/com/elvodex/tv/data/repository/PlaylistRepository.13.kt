package com.elvodex.tv.data.repository

import android.os.SystemClock
import android.util.Log
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.realtime.RealtimeClient
import com.elvodex.tv.data.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class PlaylistRepository(
    private val playlistResolveApi: PlaylistResolveApi,
    internal val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    private val cacheManager: CacheManager,
    private val realtimeClient: RealtimeClient,
    private val realtimeScope: CoroutineScope
) {
    suspend fun clearAllData() {
        // Clear all database tables
        database.liveCategoryDao().deleteAllCategories()
        database.liveStreamDao().deleteAllStreams()
        database.vodCategoryDao().deleteAllCategories()
        database.vodStreamDao().deleteAllStreams()
        database.seriesCategoryDao().deleteAllCategories()
        database.seriesStreamDao().deleteAllStreams()
        database.vodInfoDao().clearAll()
        database.seriesInfoDao().clearAll()
        database.seriesEpisodeDao().clearAll()
        database.epgEntryDao().deleteAllEntries()
        
        // Clear memory cache
        cacheManager.getMemoryCache().clearAll()
    }

    // Realtime
    fun getRealtimeEvents(): SharedFlow<RealtimeEvent> = realtimeClient.events
    @Volatile private var activeRealtimePlaylistId: String? = null

    @Volatile private var lastRealtimeStartMs: Long = 0L

    fun startRealtime(playlistId: String, cursor: Double? = null, username: String? = null, password: String? = null) {
        realtimeClient.start(playlistId, cursor, username, password)
        activeRealtimePlaylistId = playlistId
        // The start time is recorded on every start, including direct calls, so the 5 s window
        // counts from the latest start.
        lastRealtimeStartMs = SystemClock.elapsedRealtime()
    }

    fun stopRealtime() {
        realtimeClient.stop()
        // Only the id is cleared. With a null id the dedupe check fails, so a start right after a
        // stop always goes through.
        activeRealtimePlaylistId = null
    }

    fun pollRealtimeOnce() {
        realtimeClient.pollOnce()
    }

    /**
     * Convenience: check for stored credentials and start realtime using the resolved playlist id.
     * Returns true if realtime was started.
     */
    suspend fun startRealtimeForCurrentUser(): Boolean {
        // Only the first emission is read. No credentials means false without any network call.
        val creds = credentialsDataStore.getCredentials().firstOrNull()
        if (creds == null) return false
        val (u, p) = creds
        try {
            val resp = playlistResolveApi.resolvePlaylist(u, p)
            // A missing playlist_id falls through to the warning and returns false.
            val pid = resp.playlist_id?.toString()
            android.util.Log.d("PlaylistRepository", "startRealtimeForCurrentUser: resolved playlistId=$pid for user=$u")
            if (pid != null) {
                // Dedupe: avoid starting multiple concurrent realtime clients for the same playlist
                val now = SystemClock.elapsedRealtime()
                // Skip only when the same playlist was started less than 5000 ms ago.
                // elapsedRealtime is monotonic, so wall-clock changes don't affect the window.
                // Example: started at 10000, called again at 13000 gives 3000 < 5000, so it is
                // skipped.
                val recentlyStarted = (activeRealtimePlaylistId == pid && (now - lastRealtimeStartMs) < 5000L)
                if (recentlyStarted) {
                    Log.d("PlaylistRepository", "startRealtimeForCurrentUser: skip duplicate start within 5s for playlistId=$pid")
                    // A skipped duplicate still reports true, so callers can't tell it apart from
                    // a fresh start.
                    return true
                }
                startRealtime(pid, cursor = null, username = u, password = p)
                android.util.Log.d("PlaylistRepository", "startRealtimeForCurrentUser: started realtime for playlistId=$pid")
                return true
            }
            android.util.Log.w("PlaylistRepository", "startRealtimeForCurrentUser: resolve returned no playlistId")
        } catch (e: Exception) {
            android.util.Log.e("PlaylistRepository", "startRealtimeForCurrentUser: error resolving/starting realtime", e)
        }
        return false
    }

    /**
     * Fire-and-forget variant that starts realtime in the repository's scope.
     */
    fun startRealtimeForCurrentUserAsync() {
        realtimeScope.launch {
            try {
                // The Boolean result is discarded.
                startRealtimeForCurrentUser()
            } catch (e: Throwable) {
                // ignore
            }
        }
    }
    companion object
}
