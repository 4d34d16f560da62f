/*
 * Removes eleven cache-related keys from a mutable preferences object, so any timestamp read
 * afterward comes back absent. Keys not listed here are left untouched. It changes only the object
 * passed in, and saving that change is up to the caller.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears all cache timestamps.
 */
internal fun clearAllTimestamps(preferences: MutablePreferences) {
    // List of all cache timestamp preference keys
    preferences.remove(CacheTimestampDataStore.Keys.LIVE_CATEGORIES_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.LIVE_STREAMS_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.VOD_CATEGORIES_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.VOD_STREAMS_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.SERIES_CATEGORIES_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.SERIES_STREAMS_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.VOD_INFO_LAST_UPDATE)
    preferences.remove(CacheTimestampDataStore.Keys.SERIES_INFO_LAST_UPDATE)
    // Refresh-attempt markers are cleared along with the last-update times. Removing a key that is
    // not present has no effect.
    preferences.remove(CacheTimestampDataStore.Keys.PLAYLIST_REFRESH_ATTEMPT)
    preferences.remove(CacheTimestampDataStore.Keys.EPG_REFRESH_ATTEMPT)
    preferences.remove(CacheTimestampDataStore.Keys.EPG_LAST_UPDATE)
}
