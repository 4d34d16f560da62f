/*
 * Sets the VOD categories key; the caller chooses the time, so one edit can share it.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Update VOD categories timestamp.
 */
internal fun MutablePreferences.updateVodCategoriesTimestamp(currentTime: Long) {
    this[CacheTimestampDataStore.Keys.VOD_CATEGORIES_LAST_UPDATE] = currentTime
}
