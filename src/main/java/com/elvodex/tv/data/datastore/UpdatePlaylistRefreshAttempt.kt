package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update the playlist refresh attempt timestamp.
 */
internal fun MutablePreferences.updatePlaylistRefreshAttempt(currentTime: Long) {
    // Replaces the previous attempt time outright, so no history of earlier attempts is kept.
    this[CacheTimestampDataStore.Keys.PLAYLIST_REFRESH_ATTEMPT] = currentTime
}
