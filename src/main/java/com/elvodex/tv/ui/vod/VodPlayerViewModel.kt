/*
 * Resolves a movie into a playable stream on the IO dispatcher, then starts it on the shared
 * PlayerManager and publishes the outcome through uiState. prepareAndPlay reads the login,
 * playback preferences and catalogue data, builds a ResolvedVodStream, and records the movie id in
 * currentVodId. releasePlayer consumes that id to post a session cleanup request, then tears the
 * player down. Call prepareAndPlay first. Without an earlier prepareAndPlay, releasePlayer sends
 * no cleanup request.
 */
package com.elvodex.tv.ui.vod

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.api.UrlBuilder
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.player.PlayerManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * VOD Player ViewModel - Plays on-demand movies
 */
class VodPlayerViewModel(
    private val authRepository: AuthRepository,
    private val playlistRepository: PlaylistRepository,
    private val playerPreferencesDataStore: PlayerPreferencesDataStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(VodPlayerUiState())
    val uiState: StateFlow<VodPlayerUiState> = _uiState.asStateFlow()

    /**
     * Set by prepareAndPlay and cleared by releasePlayer, so each played movie gets at most one
     * cleanup request.
     */
    private var currentVodId: String? = null

    /**
     * Exposes the fullscreen player held by the PlayerManager singleton, so it is shared with any
     * other user of that object.
     */
    val player = PlayerManager.fullscreenPlayer

    fun prepareAndPlay(context: Context, vodId: String) {
        currentVodId = vodId
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Any exception here, including a missing login or movie, becomes a failed Result
                // that the handlers below turn into UI state.
                runCatching {
                    val credentials = authRepository.getCredentials().firstOrNull()
                        ?: throw IllegalStateException("Not logged in")
                    val (username, password) = credentials
                    val prefs = playerPreferencesDataStore.getPlaybackPreferences().firstOrNull()
                        ?: PlayerPreferencesDataStore.defaultPlaybackPreferences
                    
                    // Get VOD info first
                    val vod = playlistRepository.getVodById(vodId)
                        ?: throw IllegalStateException("Movie not found")
                    
                    // Fetch detailed VOD info including stream URL
                    val vodInfo = playlistRepository.getVodInfo(vodId)
                    // A numeric duration from the info response takes priority. Only when it is
                    // absent is the text form parsed.
                    val durationSeconds = vodInfo?.durationSeconds ?: parseDurationSeconds(vodInfo?.duration)
                    
                    // Use container extension from VOD info, then the VOD entry, or default
                    val extension = listOfNotNull(
                        vodInfo?.containerExtension,
                        vod.containerExtension
                    ).firstOrNull { it.isNotBlank() } ?: "mp4"
                    
                    // Build stream URL (use resolved directSource if available)
                    val url = vodInfo?.directSource?.takeIf { it.isNotBlank() }
                        ?: UrlBuilder.getVodStreamUrl(username, password, vodId, extension)
                    // Integer division truncates, so 5399 seconds gives 89 minutes.
                    val durationMinutes = durationSeconds?.let { (it / 60).toInt() }
                    val title = vodInfo?.name?.takeIf { it.isNotBlank() } ?: vod.name
                    Log.d(TAG, "VOD stream resolved id=$vodId ext=$extension durationSec=$durationSeconds")
                    
                    // This becomes the runCatching value. onSuccess then runs back in
                    // viewModelScope, outside the IO context.
                    ResolvedVodStream(url, prefs, title, durationMinutes)
                }
            }.onSuccess { resolved ->
                val deviceName = authRepository.getDeviceName().firstOrNull() ?: "Harborline"
                PlayerManager.playOnDemand(context, deviceName, resolved.prefs, resolved.url)
                Log.d(TAG, "VOD play success vodId=$vodId title=${resolved.title}")
                // Replacing the whole state clears any earlier error.
                _uiState.value = VodPlayerUiState(
                    streamUrl = resolved.url,
                    title = resolved.title,
                    durationMinutes = resolved.durationMinutes
                )
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                Log.w(TAG, "VOD play failed vodId=$vodId reason=${error.message}")
                // Only error is set, and the other fields take their constructor defaults.
                _uiState.value = VodPlayerUiState(
                    error = error.message ?: "Unable to start playback"
                )
            }
        }
    }

    fun releasePlayer() {
        // The id is captured before currentVodId is cleared because the launched coroutine still
        // needs it. A second call finds null and sends nothing.
        val vodIdBeforeCleanup = currentVodId
        currentVodId = null
        
        // Clean up HLS session before releasing player
        if (vodIdBeforeCleanup != null) {
            // The request runs in the background. PlayerManager.releasePlayer below does not wait
            // for it.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val cleanupUrl = UrlBuilder.getVodCleanupUrl()
                    val jsonBody = JSONObject().apply {
                        put("content_type", "movie")
                        put("content_id", vodIdBeforeCleanup)
                    }
                    val client = OkHttpClient()
                    val request = Request.Builder()
                        .url(cleanupUrl)
                        .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    // execute blocks this IO thread until the server answers. use closes the
                    // response on every path.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Log.d(TAG, "Successfully cleaned up HLS session for movie $vodIdBeforeCleanup")
                        } else {
                            Log.w(TAG, "Failed to cleanup HLS session for movie $vodIdBeforeCleanup: ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    // Network or JSON failures are only logged, so releasing the player still
                    // proceeds.
                    Log.w(TAG, "Failed to cleanup HLS session: ${e.message}")
                }
            }
        }
        
        PlayerManager.releasePlayer()
    }

    // Parses "s", "m:s" or "h:m:s" into seconds; unparsable segments are skipped
    private fun parseDurationSeconds(duration: String?): Long? {
        if (duration.isNullOrBlank()) return null
        // Because bad segments are dropped, later values shift left. For example, "1:xx:30"
        // becomes [1, 30] and is read as 90 seconds.
        val parts = duration.split(":").mapNotNull { it.trim().toLongOrNull() }
        if (parts.isEmpty()) return null
        // "1:30:00" gives 5400 and "95:10" gives 5710. A single value, or four or more values,
        // returns just the first number.
        return when (parts.size) {
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> parts.firstOrNull()
        }
    }

    companion object {
        private const val TAG = "VodPlayerViewModel"
    }
}
