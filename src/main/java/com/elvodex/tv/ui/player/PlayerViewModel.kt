package com.elvodex.tv.ui.player

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.ImageRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val authRepository: AuthRepository,
    private val epgRepository: EpgRepository,
    private val imageRepository: ImageRepository,
    private val playlistRepository: PlaylistRepository,
    private val playerPreferencesDataStore: PlayerPreferencesDataStore,
    private val autoLoginUseCase: AutoLoginUseCase,
    private val cacheManager: CacheManager
) : ViewModel() {

    private var appContext: Context? = null

    // ── Credentials / device name ─────────────────────────────────────────────
    // Session cache to avoid repeated DataStore reads.
    private var cachedCredentials: Pair<String, String>? = null
    private var cachedDeviceName: String? = null

    private suspend fun getCredentials(): Pair<String, String>? {
        // Only non-null credentials are cached, so a later call reads DataStore again until a
        // login has stored them.
        if (cachedCredentials != null) return cachedCredentials
        val creds = authRepository.credentials.firstOrNull()
        if (creds != null) cachedCredentials = creds
        return creds
    }

    private suspend fun getDeviceName(): String {
        if (cachedDeviceName != null) return cachedDeviceName!!
        // The fallback name is cached as well, so a missing device name is not re-read for the
        // rest of the session.
        val name = authRepository.deviceName.firstOrNull() ?: "UnknownDevice"
        cachedDeviceName = name
        return name
    }

    // The singleton ExoPlayer instance managed by PlayerManager
    val player: StateFlow<ExoPlayer?> = PlayerManager.fullscreenPlayer

    // public player UI configuration state flow holding actively playing streams
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private val playbackPrefs = playerPreferencesDataStore.playbackPreferences

    // Overlay duration setting (clamped to 3–8 seconds), with a default for eager sharing.
    private val overlayDurationMillis = playerPreferencesDataStore.overlayDurationSeconds
        .map { it.coerceIn(3, 8) * 1000L }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 5_000L)

    // Channel surfing & Last-Channel tracking
    private var currentCategoryChannels: List<LiveStreamEntity> = emptyList()

    // Last-Channel Recall Tracker. Tracks the channel watched before the currently active stream.
    private var previousChannel: LiveStreamEntity? = null
    private var currentWatchSession: ChannelWatchSession? = null
    private var playerUserAgent: String? = null
    private var overlayHideJob: Job? = null

    /**
     * Initializes the fullscreen player with the desired stream, starting playback via PlayerManager.
     */
    fun initializePlayer(context: Context, stream: LiveStreamEntity) {
        // Set before the coroutine so the overlay shows the title at once.
        _uiState.value = _uiState.value.copy(currentStream = stream)
        // The session starts here, so the five-second recall rule also applies to the first
        // channel opened.
        currentWatchSession = ChannelWatchSession(stream, TimeProvider.currentTimeMillis)
        
        viewModelScope.launch {
            // 1. Initial category slice initialization
            if (currentCategoryChannels.isEmpty() || currentCategoryChannels.none { it.streamId == stream.streamId }) {
                currentCategoryChannels =
                    playlistRepository.getLiveStreamsByCategory(stream.categoryId).firstOrNull() ?: emptyList()
            }

            // 2. Retrieve persisted credentials from the session cache
            val creds = getCredentials()
            if (creds == null) {
                _uiState.value = _uiState.value.copy(error = "Not logged in")
                return@launch
            }

            val deviceName = getDeviceName()
            // Kept as the application context so later channel switches can start playback without
            // holding an Activity. It is set only after credentials are found, and switchToChannel
            // skips playback while it is null.
            appContext = context.applicationContext
            playerUserAgent = deviceName
            val url = imageRepository.getStreamUrl(creds.first, creds.second, stream.streamId)

            // 3. Read current customization preferences safely with resolved defaults fallback
            val prefs = playbackPrefs.firstOrNull() ?: PlayerPreferencesDataStore.defaultPlaybackPreferences

            // An existing player already on this exact stream is moved to fullscreen instead of
            // building a new one.
            if (PlayerManager.hasPlayerForStream(stream) &&
                PlayerManager.currentStream.value?.streamId == stream.streamId
            ) {
                PlayerManager.transferPreviewToFullscreen()
            } else {
                PlayerManager.playFullscreenStream(context, deviceName, prefs, url, stream)
            }

            // Load current and next EPG programs
            loadEpgData(stream)

            // 4. Trigger a delayed refresh when the playlist or EPG cache is stale
            val refreshPlaylist = cacheManager.shouldRefreshPlaylist()
            val refreshEpg = cacheManager.shouldRefreshEpg()
            if (refreshPlaylist || refreshEpg) {
                // Both flags are passed so only the stale caches are refreshed.
                launch { autoLoginUseCase.triggerDelayedHeavyRefresh(refreshPlaylist, refreshEpg) }
            }

            // Keep the immersive loading overlay visible briefly while the player initializes.
            showOverlay()
        }
    }

    private fun loadEpgData(stream: LiveStreamEntity) {
        viewModelScope.launch {
            val epgId = stream.epgChannelId ?: ""
            val currentProg = epgRepository.getCurrentProgram(epgId)
            val nextProg = epgRepository.getNextProgram(epgId)
            _uiState.value = _uiState.value.copy(
                currentProgram = currentProg,
                nextProgram = nextProg
            )
        }
    }

    /**
     * Shows the overlay for the configured duration. Re-triggers auto-hide when already visible.
     */
    fun showOverlay() {
        _uiState.value = _uiState.value.copy(showOverlay = true)
        // One hide timer at a time, so an earlier one cannot hide the overlay ahead of time.
        overlayHideJob?.cancel()
        overlayHideJob = viewModelScope.launch {
            delay(overlayDurationMillis.value)
            _uiState.value = _uiState.value.copy(showOverlay = false)
        }
    }

    /**
     * Hide overlay immediately
     */
    fun hideOverlay() {
        _uiState.value = _uiState.value.copy(showOverlay = false)
    }

    /**
     * Channel Surfing Up (previous entry in the current loaded category list, wrapping to the end)
     */
    fun changeChannelUp() {
        val current = _uiState.value.currentStream ?: return
        if (currentCategoryChannels.isEmpty()) return
        val index = currentCategoryChannels.indexOfFirst { it.streamId == current.streamId }
        // A current stream missing from the loaded category list makes surfing a no-op rather than
        // jumping to an arbitrary entry.
        if (index == -1) return
        // Wraps from the first entry to the last. With 5 channels, index 0 goes to index 4.
        val prevIndex = if (index > 0) index - 1 else currentCategoryChannels.size - 1
        val prevChannel = currentCategoryChannels[prevIndex]
        switchToChannel(prevChannel)
    }

    /**
     * Channel Surfing Down (next entry in the current loaded category list, wrapping to the start)
     */
    fun changeChannelDown() {
        val current = _uiState.value.currentStream ?: return
        if (currentCategoryChannels.isEmpty()) return
        val index = currentCategoryChannels.indexOfFirst { it.streamId == current.streamId }
        if (index == -1) return
        // Wraps from the last entry to the first. With 5 channels, index 4 goes to index 0.
        val nextIndex = if (index < currentCategoryChannels.size - 1) index + 1 else 0
        val nextChannel = currentCategoryChannels[nextIndex]
        switchToChannel(nextChannel)
    }

    /**
     * Toggles back to the last watched channel.
     */
    fun changeChannelToPrevious() {
        val targetPrevChannel = previousChannel ?: return
        // Cleared before switching, so the recall target after this switch is set only if the
        // channel being left passes the five-second check. If it does, pressing again toggles
        // back; if not, recall does nothing until a new target is recorded.
        previousChannel = null
        switchToChannel(targetPrevChannel)
    }

    /**
     * Switches fullscreen playback to another channel. The current channel becomes the
     * last channel when it was watched for more than five seconds.
     */
    private fun switchToChannel(newStream: LiveStreamEntity) {
        viewModelScope.launch {
            val currentStream = _uiState.value.currentStream
            val previousSession = currentWatchSession
            // The channel being left becomes the recall target only if it differs from the new one
            // and its session ran for more than 5_000 ms. For example, a session started at 10_000
            // and switched at 14_000 lasted 4_000 ms, so the earlier recall target is kept;
            // exactly 5_000 ms also does not count.
            if (
                previousSession != null &&
                currentStream != null &&
                currentStream.streamId != newStream.streamId &&
                TimeProvider.currentTimeMillis - previousSession.startTimeMillis > 5_000L
            ) {
                previousChannel = currentStream
            }
            currentWatchSession = ChannelWatchSession(newStream, TimeProvider.currentTimeMillis)

            // Show loading overlay interface instantly before switching channels
            _uiState.value = _uiState.value.copy(
                showOverlay = true,
                currentProgram = null,
                nextProgram = null,
                currentStream = newStream // update overlay stream title instantly
            )

            val creds = getCredentials() ?: return@launch
            val url = imageRepository.getStreamUrl(creds.first, creds.second, newStream.streamId)
            
            // Swap media through PlayerManager respecting preferences
            val context = appContext
            val deviceName = getDeviceName()
            val userAgent = playerUserAgent ?: deviceName
            if (context != null) {
                val currentPrefs = playbackPrefs.firstOrNull() ?: PlayerPreferencesDataStore.defaultPlaybackPreferences
                PlayerManager.playFullscreenStream(context, userAgent, currentPrefs, url, newStream)
            }
            
            // Refresh EPG data for the new channel
            loadEpgData(newStream)

            // Keep the immersive loading overlay visible briefly while the player initializes.
            showOverlay()
        }
    }

    fun releasePlayer() {
    }

    override fun onCleared() {
        super.onCleared()
        // PlayerManager is a global singleton that owns the player, so nothing is released here.
    }

    /**
     * Records which stream was opened and when, for the last-channel check.
     */
    private data class ChannelWatchSession(
        val stream: LiveStreamEntity,
        val startTimeMillis: Long
    )
}
