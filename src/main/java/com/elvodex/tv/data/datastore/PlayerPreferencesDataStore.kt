/*
 * Stores the player's settings in one Preferences DataStore and exposes them as flows. Readers
 * collect overlayDurationSeconds or playbackPreferences, which rebuild their value from each
 * stored snapshot and fill any missing key with a default. Writers are suspend setters that each
 * change one key, clamping integer inputs before storing them. A setter's committed edit reaches
 * collectors on the flows' next emission. PlaybackMode is saved as its key string and rebuilt
 * through PlaybackMode.fromKey.
 */
package com.elvodex.tv.data.datastore

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file name, so every instance of the class
 * reads and writes the same data.
 */
internal val Context.playerPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "player_preferences")

class PlayerPreferencesDataStore(context: Context) {
    private val dataStore: DataStore<Preferences> = context.playerPrefsDataStore

    // The value is clamped again when read, so a stored 12 is emitted as 8 and an absent key gives
    // 5.
    val overlayDurationSeconds: Flow<Int> = dataStore.data.map { prefs ->
        prefs[Keys.OVERLAY_DURATION_SECONDS]?.coerceIn(3, 8) ?: 5
    }

    // JvmName renames the property getter because it would otherwise have the same JVM signature
    // as getPlaybackPreferences(). Only missing keys are replaced with defaults: stored padding
    // and offset values are emitted without clamping, and an absent playback mode becomes
    // ULTRA_FAST.
    @get:JvmName("playbackPreferencesFlow")
    val playbackPreferences: Flow<PlaybackPreferences> = dataStore.data.map { prefs ->
        PlaybackPreferences(
            fastStartMode = prefs[Keys.FAST_START_MODE] ?: true,
            lowLatency = prefs[Keys.LOW_LATENCY] ?: true,
            aggressiveAbr = prefs[Keys.AGGRESSIVE_ABR] ?: true,
            rebufferPaddingMs = prefs[Keys.REBUFFER_PADDING_MS] ?: DEFAULT_REBUFFER_PADDING_MS,
            liveTargetOffsetMs = prefs[Keys.LIVE_TARGET_OFFSET_MS] ?: DEFAULT_LIVE_TARGET_OFFSET_MS,
            shortTimeouts = prefs[Keys.SHORT_TIMEOUTS] ?: true,
            hardwareDecodePreferred = prefs[Keys.HARDWARE_DECODE] ?: true,
            allowRedirects = prefs[Keys.ALLOW_REDIRECTS] ?: true,
            playbackMode = prefs[Keys.PLAYBACK_MODE]?.let { PlaybackMode.fromKey(it) } ?: PlaybackMode.ULTRA_FAST
        )
    }

    // Returns the same flow instance as the property, as an ordinary method call.
    fun getPlaybackPreferences(): Flow<PlaybackPreferences> = playbackPreferences

    suspend fun setOverlayDurationSeconds(seconds: Int) {
        // Clamps the input to 3..8 before the edit, so 1 is stored as 3 and 10 as 8.
        val safeValue = seconds.coerceIn(3, 8)
        dataStore.edit { prefs ->
            prefs[Keys.OVERLAY_DURATION_SECONDS] = safeValue
        }
    }

    suspend fun setFastStartMode(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.FAST_START_MODE] = enabled }
    }

    suspend fun setLowLatency(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.LOW_LATENCY] = enabled }
    }

    suspend fun setAggressiveAbr(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.AGGRESSIVE_ABR] = enabled }
    }

    // Clamps to 1000..8000 ms, so 500 is stored as 1000 and 9000 as 8000.
    suspend fun setRebufferPaddingMs(paddingMs: Int) {
        dataStore.edit { prefs ->
            prefs[Keys.REBUFFER_PADDING_MS] = paddingMs.coerceIn(1000, 8000)
        }
    }

    // Clamps to 1500..8000 ms; the 3000 ms default lies inside this range.
    suspend fun setLiveTargetOffsetMs(offsetMs: Int) {
        dataStore.edit { prefs ->
            prefs[Keys.LIVE_TARGET_OFFSET_MS] = offsetMs.coerceIn(1500, 8000)
        }
    }

    suspend fun setShortTimeouts(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.SHORT_TIMEOUTS] = enabled }
    }

    suspend fun setHardwareDecodePreferred(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.HARDWARE_DECODE] = enabled }
    }

    suspend fun setAllowRedirects(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.ALLOW_REDIRECTS] = enabled }
    }

    suspend fun setPlaybackMode(mode: PlaybackMode) {
        Log.d(TAG, "PlayerPreferencesDataStore: setPlaybackMode called - mode: ${mode.label} (${mode.key})")
        // edit suspends until the change is written, so the completion log below runs only after a
        // successful write; if edit throws, that log is skipped.
        dataStore.edit { prefs ->
            prefs[Keys.PLAYBACK_MODE] = mode.key
            Log.d(TAG, "PlayerPreferencesDataStore: Set playback_mode key to: ${mode.key}")
        }
        Log.d(TAG, "PlayerPreferencesDataStore: setPlaybackMode completed successfully")
    }

    companion object {
        private const val TAG = "PlayerPreferencesDataStore"
        private const val DEFAULT_REBUFFER_PADDING_MS = 2500
        private const val DEFAULT_LIVE_TARGET_OFFSET_MS = 3000
        /**
         * Repeats the fallback values used in playbackPreferences. A changed default has to be
         * updated in both places to keep them in agreement.
         */
        val defaultPlaybackPreferences = PlaybackPreferences(
            fastStartMode = true,
            lowLatency = true,
            aggressiveAbr = true,
            rebufferPaddingMs = DEFAULT_REBUFFER_PADDING_MS,
            liveTargetOffsetMs = DEFAULT_LIVE_TARGET_OFFSET_MS,
            shortTimeouts = true,
            hardwareDecodePreferred = true,
            allowRedirects = true,
            playbackMode = PlaybackMode.ULTRA_FAST
        )
    }

    // These name strings identify values in the stored file; renaming one leaves older values
    // unread, and reads then fall back to defaults.
    private object Keys {
        val OVERLAY_DURATION_SECONDS = intPreferencesKey("overlay_duration_seconds")
        val FAST_START_MODE = booleanPreferencesKey("fast_start_mode")
        val LOW_LATENCY = booleanPreferencesKey("low_latency")
        val AGGRESSIVE_ABR = booleanPreferencesKey("aggressive_abr")
        val REBUFFER_PADDING_MS = intPreferencesKey("rebuffer_padding_ms")
        val LIVE_TARGET_OFFSET_MS = intPreferencesKey("live_target_offset_ms")
        val SHORT_TIMEOUTS = booleanPreferencesKey("short_timeouts")
        val HARDWARE_DECODE = booleanPreferencesKey("hardware_decode")
        val ALLOW_REDIRECTS = booleanPreferencesKey("allow_redirects")
        val PLAYBACK_MODE = stringPreferencesKey("playback_mode")
    }
}
