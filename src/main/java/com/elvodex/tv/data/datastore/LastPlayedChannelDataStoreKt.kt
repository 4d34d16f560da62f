@file:JvmName("LastPlayedChannelDataStoreKt")

package com.elvodex.tv.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore for persisting last played channel.
 */
internal val Context.lastPlayedChannelDataStore: DataStore<Preferences> by preferencesDataStore(name = "last_played_channel")
