/*
 * Keeps the settings screen state in a StateFlow, filled once from the player-preferences store
 * when the view model is created. Each user change updates the state at once, then saves the value
 * in a viewModelScope coroutine. Numeric values are clamped before both steps, so the screen and
 * the store hold the same number. Logout clears auth, playlist data and the last played channel in
 * that order, and only then raises loggedOut.
 */
package com.elvodex.tv.ui.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlaybackMode
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

private const val TAG = "SettingsViewModel"

class SettingsViewModel(private val authRepository: AuthRepository, private val playlistRepository: PlaylistRepository, private val lastPlayedChannelDataStore: LastPlayedChannelDataStore, private val playerPreferencesDataStore: PlayerPreferencesDataStore) : ViewModel() {
    
    /**
     * Starts from the SettingsUiState defaults, so the screen shows those values until the init
     * load below replaces them.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    // Turns true once logout has cleared everything; whoever owns navigation collects it and goes
    // back to Login.
    private val _loggedOut = MutableStateFlow(false)
    val loggedOut: StateFlow<Boolean> = _loggedOut.asStateFlow()

    /**
     * Takes only the first emission of each flow, so later changes to the stored values are not
     * picked up here. If a flow ends without emitting, firstOrNull returns null and that part of
     * the state keeps its current values.
     */
    init {
        viewModelScope.launch {
            playerPreferencesDataStore.overlayDurationSeconds.firstOrNull()?.let { seconds ->
                _uiState.value = _uiState.value.copy(overlayDurationSeconds = seconds)
            }
            // Runs after the overlay read in the same coroutine and sets every field except
            // overlayDurationSeconds, so the value set just before is kept.
            playerPreferencesDataStore.playbackPreferences.firstOrNull()?.let { preferences ->
                _uiState.value = _uiState.value.copy(
                    fastStartMode = preferences.fastStartMode,
                    lowLatency = preferences.lowLatency,
                    aggressiveAbr = preferences.aggressiveAbr,
                    rebufferPaddingMs = preferences.rebufferPaddingMs,
                    liveTargetOffsetMs = preferences.liveTargetOffsetMs,
                    shortTimeouts = preferences.shortTimeouts,
                    hardwareDecodePreferred = preferences.hardwareDecodePreferred,
                    allowRedirects = preferences.allowRedirects,
                    playbackMode = preferences.playbackMode
                )
            }
        }
    }

    fun onOverlayDurationChanged(seconds: Int) {
        // Limits the value to 3..8 seconds, for example 10 becomes 8 and 1 becomes 3; the clamped
        // value is what the screen shows and what is stored.
        val clamped = seconds.coerceIn(3, 8)
        _uiState.value = _uiState.value.copy(overlayDurationSeconds = clamped)
        // The write runs on viewModelScope, so it is cancelled if the view model is cleared first.
        viewModelScope.launch {
            playerPreferencesDataStore.setOverlayDurationSeconds(clamped)
        }
    }

    /**
     * The boolean toggles below all follow this pattern with no validation: update the state, then
     * save in a coroutine.
     */
    fun onFastStartChanged(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(fastStartMode = enabled)
        viewModelScope.launch { playerPreferencesDataStore.setFastStartMode(enabled) }
    }
    fun onLowLatencyChanged(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(lowLatency = enabled)
        viewModelScope.launch { playerPreferencesDataStore.setLowLatency(enabled) }
    }
    fun onAggressiveAbrChanged(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(aggressiveAbr = enabled)
        viewModelScope.launch { playerPreferencesDataStore.setAggressiveAbr(enabled) }
    }
    fun onRebufferPaddingChanged(paddingMs: Int) {
        // Limits the value to 1000..8000 ms, so 500 becomes 1000 and 9000 becomes 8000.
        val clamped = paddingMs.coerceIn(1000, 8000)
        _uiState.value = _uiState.value.copy(rebufferPaddingMs = clamped)
        viewModelScope.launch { playerPreferencesDataStore.setRebufferPaddingMs(clamped) }
    }
    fun onLiveTargetOffsetChanged(offsetMs: Int) {
        // Limits the value to 1500..8000 ms, so 1000 becomes 1500 while 3000 passes unchanged.
        val clamped = offsetMs.coerceIn(1500, 8000)
        _uiState.value = _uiState.value.copy(liveTargetOffsetMs = clamped)
        viewModelScope.launch { playerPreferencesDataStore.setLiveTargetOffsetMs(clamped) }
    }
    fun onShortTimeoutsChanged(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(shortTimeouts = enabled)
        viewModelScope.launch { playerPreferencesDataStore.setShortTimeouts(enabled) }
    }
    fun onHardwareDecodeChanged(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(hardwareDecodePreferred = enabled)
        viewModelScope.launch { playerPreferencesDataStore.setHardwareDecodePreferred(enabled) }
    }
    fun onAllowRedirectsChanged(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(allowRedirects = enabled)
        viewModelScope.launch { playerPreferencesDataStore.setAllowRedirects(enabled) }
    }
    fun onPlaybackModeChanged(mode: PlaybackMode) {
        Log.d("SettingsViewModel", "SettingsViewModel: onPlaybackModeChanged called - mode: ${mode.label} (${mode.key})")
        _uiState.value = _uiState.value.copy(playbackMode = mode)
        Log.d("SettingsViewModel", "SettingsViewModel: Updated UI state, now saving to DataStore")
        // This is the only setter that catches save errors. On failure the error is logged, and
        // the UI state keeps the new mode even though it was not stored.
        viewModelScope.launch {
            try {
                playerPreferencesDataStore.setPlaybackMode(mode)
                Log.d("SettingsViewModel", "SettingsViewModel: Successfully saved playback mode to DataStore")
            } catch (e: Exception) {
                Log.e("SettingsViewModel", "SettingsViewModel: Error saving playback mode to DataStore", e)
            }
        }
    }

    /**
     * The steps run one after another. If any of them throws, the later steps are skipped and
     * loggedOut stays false.
     */
    fun onLogoutClicked() {
        viewModelScope.launch {
            authRepository.logout()
            playlistRepository.clearAllData()
            lastPlayedChannelDataStore.clearLastPlayedChannelId()
            // Set last, so navigation to Login starts only after all stored data has been cleared.
            _loggedOut.value = true
        }
    }
}
