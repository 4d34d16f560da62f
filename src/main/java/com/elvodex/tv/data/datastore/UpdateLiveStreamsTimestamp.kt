/*
 * Writes the caller's time to the live streams key; it only persists inside a DataStore edit.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update live streams timestamp.
 */
internal fun MutablePreferences.updateLiveStreamsTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.LIVE_STREAMS_LAST_UPDATE] = currentTime
}
