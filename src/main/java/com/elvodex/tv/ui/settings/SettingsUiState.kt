/*
 * Immutable snapshot of every settings-screen value; the view model shows these defaults until
 * stored preferences load, then replaces the snapshot with copy on each change.
 */
package com.elvodex.tv.ui.settings

import com.elvodex.tv.data.datastore.PlaybackMode

data class SettingsUiState(
    val overlayDurationSeconds: Int = 5,
    val fastStartMode: Boolean = true,
    val lowLatency: Boolean = true,
    val aggressiveAbr: Boolean = true,
    val rebufferPaddingMs: Int = 2500,
    val liveTargetOffsetMs: Int = 3000,
    val shortTimeouts: Boolean = true,
    val hardwareDecodePreferred: Boolean = true,
    val allowRedirects: Boolean = true,
    val playbackMode: PlaybackMode = PlaybackMode.ULTRA_FAST
)
