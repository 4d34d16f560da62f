/*
 * Writes the supplied time to the VOD info key inside a DataStore edit.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update VOD info timestamp.
 */
internal fun MutablePreferences.updateVodInfoTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.VOD_INFO_LAST_UPDATE] = currentTime
}
