/*
 * Writes the caller-supplied time to the series streams key of preferences being edited.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update series streams timestamp.
 */
internal fun MutablePreferences.updateSeriesStreamsTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.SERIES_STREAMS_LAST_UPDATE] = currentTime
}
