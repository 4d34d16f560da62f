package com.elvodex.tv.data.datastore

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * DataStore for tracking cache timestamps.
 */
private val Context.cacheDataStore: DataStore<Preferences> by preferencesDataStore(name = "cache_timestamps")
