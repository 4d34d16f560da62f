@file:JvmName("PlayerPreferencesDataStoreKt")

package com.elvodex.tv.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Renaming this file name leaves saved player preferences behind in the old file.
 */
internal val Context.playerPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "player_preferences")
