/*
 * Turns a series episode into a stream URL, starts fullscreen playback through PlayerManager, and
 * publishes the episode's title, duration and next-episode details as UI state. prepareAndPlay
 * does the credential, preference and episode lookups on the IO dispatcher inside runCatching,
 * then either starts the player and sets state or sets an error state. The series and episode ids
 * it records let playNextEpisode chain to the following episode. They also let releasePlayer post
 * a cleanup request for the current episode before releasing the shared player.
 */
package com.elvodex.tv.ui.series

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.elvodex.tv.data.api.UrlBuilder
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.player.PlayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SeriesPlayerViewModel(
    private val authRepository: AuthRepository,
    private val playlistRepository: PlaylistRepository,
    private val playerPreferencesDataStore: PlayerPreferencesDataStore
) : ViewModel() {

    /**
     * Every outcome writes a whole new state, so fields from an earlier episode never survive a
     * failure.
     */
    private val _uiState = MutableStateFlow(SeriesPlayerUiState())
    val uiState: StateFlow<SeriesPlayerUiState> = _uiState.asStateFlow()
    /**
     * The player is held by PlayerManager and only exposed here.
     */
    val player: StateFlow<ExoPlayer?> = PlayerManager.fullscreenPlayer

    /**
     * Both ids are set before resolution starts, even if it later fails, and are cleared by
     * releasePlayer.
     */
    private var currentSeriesId: String? = null
    private var currentEpisodeId: String? = null

    fun prepareAndPlay(context: Context, seriesId: String, episodeId: String) {
        currentSeriesId = seriesId
        currentEpisodeId = episodeId
        // Each call launches its own coroutine and earlier ones are not cancelled, so overlapping
        // calls each start playback and the last to finish writes the state.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any exception thrown here, including a missing login or an unknown episode id,
                // becomes a failed Result that is handled in the fold below.
                runCatching {
                    // firstOrNull takes only the first emission; null means no stored credentials.
                    val credentials = authRepository.getCredentials().firstOrNull()
                        ?: throw IllegalStateException("Not logged in")
                    val playbackPreferences = playerPreferencesDataStore.getPlaybackPreferences().firstOrNull()
                        ?: PlayerPreferencesDataStore.defaultPlaybackPreferences
                    val episodes = playlistRepository.getSeriesEpisodes(seriesId)
                    val episode = episodes.firstOrNull { it.episodeId == episodeId }
                        ?: throw IllegalStateException("Episode not found")
                    val extension = episode.containerExtension ?: "mp4"
                    val nextEpisode = findNextEpisode(episodes, episodeId)
                    // Falls back to the episode id when the episode has no separate stream id.
                    val targetStreamId = episode.streamId ?: episodeId
                    // A blank directSource counts as absent, so "" or "  " falls through to the
                    // URL built from credentials.
                    val directSource = episode.directSource?.takeIf { it.isNotBlank() }
                    val streamUrl = directSource ?: UrlBuilder.getSeriesStreamUrl(
                        credentials.first,
                        credentials.second,
                        seriesId,
                        episodeId,
                        targetStreamId,
                        extension
                    )
                    Log.d(TAG, "Series stream resolved seriesId=$seriesId episodeId=$episodeId target=$targetStreamId")
                    PlayResult(streamUrl, playbackPreferences, episode, nextEpisode)
                }
            }
            // The fold runs back on the launching coroutine, outside the IO block.
            result.fold(
                onSuccess = {
                    val deviceName = authRepository.getDeviceName().firstOrNull() ?: "HarborView"
                    PlayerManager.playOnDemand(context, deviceName, it.prefs, it.url)
                    Log.d(TAG, "Series play success seriesId=$seriesId episodeId=$episodeId title=${it.title}")
                    _uiState.value = SeriesPlayerUiState(
                        error = null,
                        streamUrl = it.url,
                        title = it.title,
                        duration = it.duration,
                        nextEpisodeId = it.next?.episodeId,
                        nextEpisodeTitle = it.next?.title,
                        nextEpisodeSeason = it.next?.seasonNumber,
                        nextEpisodeNumber = it.next?.episodeNum
                    )
                },
                onFailure = {
                    Log.w(TAG, "Series play failed seriesId=$seriesId episodeId=$episodeId reason=${it.message}")
                    _uiState.value = SeriesPlayerUiState(error = it.message ?: "Unable to start playback")
                }
            )
        }
    }

    /**
     * Silently does nothing until a successful play has recorded a next episode id. Because it
     * goes through prepareAndPlay, that episode's own successor is looked up the same way.
     */
    fun playNextEpisode(context: Context) {
        val seriesId = currentSeriesId ?: return
        val nextEpisodeId = _uiState.value.nextEpisodeId ?: return
        prepareAndPlay(context, seriesId, nextEpisodeId)
    }

    private fun findNextEpisode(episodes: List<SeriesEpisodeEntity>, currentEpisodeId: String): SeriesEpisodeEntity? {
        // Sorting by season, then episode number, makes the result independent of the order the
        // repository returns.
        val sorted = episodes.sortedWith(
            compareBy<SeriesEpisodeEntity> { it.seasonNumber }
                .thenBy { it.episodeNum }
        )
        val currentIndex = sorted.indexOfFirst { it.episodeId == currentEpisodeId }
        if (currentIndex == -1) return null
        // Returns the entry after the current one, or null at the end. For example, index 4 in a
        // list of five gives getOrNull(5), which is null.
        return sorted.getOrNull(currentIndex + 1)
    }

    fun releasePlayer() {
        // The cleanup request is fire-and-forget: the player is released and the ids are cleared
        // right away. The coroutine keeps its captured episodeId.
        currentEpisodeId?.let { episodeId ->
            // Asks the server to drop the HLS session started for this episode
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val cleanupUrl = UrlBuilder.getVodCleanupUrl()
                    val requestJson = JSONObject().apply {
                        put("content_type", "episode")
                        put("content_id", episodeId)
                    }
                    // A new client is built for every cleanup call.
                    val client = OkHttpClient()
                    val requestBody = requestJson.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url(cleanupUrl)
                        .post(requestBody)
                        .build()
                    // use closes the response. A non-success code is only logged.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Log.d(TAG, "Successfully cleaned up HLS session for episode $episodeId")
                        } else {
                            Log.w(TAG, "Failed to cleanup HLS session for episode $episodeId: ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to cleanup HLS session: ${e.message}")
                }
            }
        }
        PlayerManager.releasePlayer()
        // Once the ids are cleared, playNextEpisode does nothing until prepareAndPlay runs again.
        currentEpisodeId = null
        currentSeriesId = null
    }

    companion object {
        private const val TAG = "SeriesPlayerViewModel"
    }
}
