package com.elvodex.tv.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * DataStore for persisting last played channel.
 */
internal val Context.lastPlayedChannelDataStore: DataStore<Preferences> by preferencesDataStore(name = "last_played_channel")

/**
 * DataStore for persisting the last played channel.
 */
class LastPlayedChannelDataStore(context: Context) {
    
    /**
     * Shares the file-level delegate, so every instance uses one DataStore for this file; two
     * DataStores on one file in a process are not allowed.
     */
    private val dataStore = context.lastPlayedChannelDataStore
    
    private object Keys {
        val LAST_CHANNEL_ID = stringPreferencesKey("last_channel_id")
    }
    
    /**
     * Flow of the last played channel ID.
     */
    val lastPlayedChannelId: Flow<String?> = dataStore.data.map { preferences ->
        preferences[Keys.LAST_CHANNEL_ID]
    }
    
    /**
     * Get the current last played channel ID once, or null if none is stored.
     */
    suspend fun getLastPlayedChannelId(): String? {
        // Reads one snapshot and stops collecting; null when nothing was saved or after clearing.
        return dataStore.data.firstOrNull()?.get(Keys.LAST_CHANNEL_ID)
    }
    
    /**
     * Save the last played channel ID.
     */
    suspend fun saveLastPlayedChannelId(channelId: String) {
        // Replaces any earlier ID in one atomic write.
        dataStore.edit { preferences ->
            preferences[Keys.LAST_CHANNEL_ID] = channelId
        }
    }
    
    /**
     * Clear the last played channel ID.
     */
    suspend fun clearLastPlayedChannelId() {
        dataStore.edit { preferences ->
            preferences.remove(Keys.LAST_CHANNEL_ID)
        }
    }
}
