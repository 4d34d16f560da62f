/*
 * Sets the series categories key to the supplied time on preferences being edited in a
 * transaction.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update series categories timestamp.
 */
internal fun MutablePreferences.updateSeriesCategoriesTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.SERIES_CATEGORIES_LAST_UPDATE] = currentTime
}
