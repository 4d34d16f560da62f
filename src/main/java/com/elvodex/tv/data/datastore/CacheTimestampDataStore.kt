/*
 * Persists wall-clock times, in epoch milliseconds, for when each kind of cached catalogue data
 * and the EPG were last updated, and when playlist and EPG refreshes were last attempted. Every
 * value lives in one Preferences DataStore named cache_timestamps, reached through a Context
 * extension. Callers watch a key through a Flow, read it once through a suspend getter, or stamp
 * it with the current time through an update method. A missing key reads as null.
 */
package com.elvodex.tv.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore for tracking cache timestamps.
 */
private val Context.cacheDataStore: DataStore<Preferences> by preferencesDataStore(name = "cache_timestamps")

/**
 * Keeps no state beyond the Context, and every read and write goes through the shared
 * cacheDataStore, so separate instances see the same values.
 */
class CacheTimestampDataStore(private val context: Context) {

    // These key names are what is stored on disk, so renaming one leaves old values under the old
    // name and the new key reads as null. Internal visibility lets the MutablePreferences
    // extensions in this package set them.
    internal object Keys {
        val LIVE_CATEGORIES_LAST_UPDATE = longPreferencesKey("live_categories_last_update")
        val LIVE_STREAMS_LAST_UPDATE = longPreferencesKey("live_streams_last_update")
        val VOD_CATEGORIES_LAST_UPDATE = longPreferencesKey("vod_categories_last_update")
        val VOD_STREAMS_LAST_UPDATE = longPreferencesKey("vod_streams_last_update")
        val SERIES_CATEGORIES_LAST_UPDATE = longPreferencesKey("series_categories_last_update")
        val SERIES_STREAMS_LAST_UPDATE = longPreferencesKey("series_streams_last_update")
        val VOD_INFO_LAST_UPDATE = longPreferencesKey("vod_info_last_update")
        val SERIES_INFO_LAST_UPDATE = longPreferencesKey("series_info_last_update")
        /**
         * Attempt keys are written by their own methods, so recording an attempt leaves every
         * last-update key unchanged. They have getters but no Flow.
         */
        val PLAYLIST_REFRESH_ATTEMPT = longPreferencesKey("playlist_refresh_attempt")
        val EPG_REFRESH_ATTEMPT = longPreferencesKey("epg_refresh_attempt")
        val EPG_LAST_UPDATE = longPreferencesKey("epg_last_update")
    }

    // Each Flow maps the whole-snapshot stream to one key. It emits the current value first and
    // again after each later edit, with null while the key is absent. An edit to an unrelated key
    // can repeat the same value, because nothing filters out duplicates.
    val liveCategoriesLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.LIVE_CATEGORIES_LAST_UPDATE] }

    val liveStreamsLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.LIVE_STREAMS_LAST_UPDATE] }

    val vodCategoriesLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.VOD_CATEGORIES_LAST_UPDATE] }

    val vodStreamsLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.VOD_STREAMS_LAST_UPDATE] }

    val seriesCategoriesLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.SERIES_CATEGORIES_LAST_UPDATE] }

    val seriesStreamsLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.SERIES_STREAMS_LAST_UPDATE] }

    val vodInfoLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.VOD_INFO_LAST_UPDATE] }

    val seriesInfoLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.SERIES_INFO_LAST_UPDATE] }

    val epgLastUpdate: Flow<Long?> = context.cacheDataStore.data
        .map { preferences -> preferences[Keys.EPG_LAST_UPDATE] }

    suspend fun updateLiveCategoriesTimestamp() {
        // The time is read before edit, so the stored value is when the call was made rather than
        // when the transaction ran. edit suspends until the value is written and throws to the
        // caller if the write fails.
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.LIVE_CATEGORIES_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateLiveStreamsTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.LIVE_STREAMS_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateVodCategoriesTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.VOD_CATEGORIES_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateVodStreamsTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.VOD_STREAMS_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateSeriesCategoriesTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.SERIES_CATEGORIES_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateSeriesStreamsTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.SERIES_STREAMS_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateVodInfoTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.VOD_INFO_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateSeriesInfoTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.SERIES_INFO_LAST_UPDATE] = currentTime
        }
    }

    suspend fun updateEpgTimestamp() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.EPG_LAST_UPDATE] = currentTime
        }
    }

    // first() takes the current snapshot and stops collecting, so later changes are not followed.
    // Null means the key was never written or was cleared. Age is the current time minus this
    // value: 5,000 read when the clock shows 65,000 gives 60,000 ms, one minute.
    suspend fun getLiveCategoriesLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.LIVE_CATEGORIES_LAST_UPDATE]
    }

    suspend fun getLiveStreamsLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.LIVE_STREAMS_LAST_UPDATE]
    }

    suspend fun getVodCategoriesLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.VOD_CATEGORIES_LAST_UPDATE]
    }

    suspend fun getVodStreamsLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.VOD_STREAMS_LAST_UPDATE]
    }

    suspend fun getSeriesCategoriesLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.SERIES_CATEGORIES_LAST_UPDATE]
    }

    suspend fun getSeriesStreamsLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.SERIES_STREAMS_LAST_UPDATE]
    }

    suspend fun getVodInfoLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.VOD_INFO_LAST_UPDATE]
    }

    suspend fun getSeriesInfoLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.SERIES_INFO_LAST_UPDATE]
    }

    // Writes only the playlist attempt key, using the same take-time-then-edit order as the other
    // update methods.
    suspend fun updatePlaylistRefreshAttempt() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.PLAYLIST_REFRESH_ATTEMPT] = currentTime
        }
    }

    suspend fun updateEpgRefreshAttempt() {
        val currentTime = System.currentTimeMillis()
        context.cacheDataStore.edit {
            it[Keys.EPG_REFRESH_ATTEMPT] = currentTime
        }
    }

    // Returns null until updatePlaylistRefreshAttempt has run once, and again after
    // clearAllTimestamps.
    suspend fun getPlaylistRefreshAttempt(): Long? {
        return context.cacheDataStore.data.first()[Keys.PLAYLIST_REFRESH_ATTEMPT]
    }

    suspend fun getEpgRefreshAttempt(): Long? {
        return context.cacheDataStore.data.first()[Keys.EPG_REFRESH_ATTEMPT]
    }

    // Gives the same value as the epgLastUpdate Flow, read once instead of observed.
    suspend fun getEpgLastUpdate(): Long? {
        return context.cacheDataStore.data.first()[Keys.EPG_LAST_UPDATE]
    }

    // All eleven removals run in one edit, so they commit together or not at all, and removing an
    // absent key does nothing. Any key added to Keys must also be listed here, or it keeps its
    // value after a clear.
    suspend fun clearAllTimestamps() {
        context.cacheDataStore.edit {
            it.remove(Keys.LIVE_CATEGORIES_LAST_UPDATE)
            it.remove(Keys.LIVE_STREAMS_LAST_UPDATE)
            it.remove(Keys.VOD_CATEGORIES_LAST_UPDATE)
            it.remove(Keys.VOD_STREAMS_LAST_UPDATE)
            it.remove(Keys.SERIES_CATEGORIES_LAST_UPDATE)
            it.remove(Keys.SERIES_STREAMS_LAST_UPDATE)
            it.remove(Keys.VOD_INFO_LAST_UPDATE)
            it.remove(Keys.SERIES_INFO_LAST_UPDATE)
            it.remove(Keys.PLAYLIST_REFRESH_ATTEMPT)
            it.remove(Keys.EPG_REFRESH_ATTEMPT)
            it.remove(Keys.EPG_LAST_UPDATE)
        }
    }
}
