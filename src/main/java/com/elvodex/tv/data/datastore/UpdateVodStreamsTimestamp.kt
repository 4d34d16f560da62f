/*
 * Sets the VOD streams key to the caller's time; it only persists inside an edit block.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update VOD streams timestamp.
 */
internal fun MutablePreferences.updateVodStreamsTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.VOD_STREAMS_LAST_UPDATE] = currentTime
}
