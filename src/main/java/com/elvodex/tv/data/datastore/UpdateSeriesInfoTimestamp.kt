/*
 * Stores the given time under the series info key; it takes effect only within an edit block.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update series info timestamp.
 */
internal fun MutablePreferences.updateSeriesInfoTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.SERIES_INFO_LAST_UPDATE] = currentTime
}
