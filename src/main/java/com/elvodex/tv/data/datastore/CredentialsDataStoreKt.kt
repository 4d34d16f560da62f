@file:JvmName("CredentialsDataStoreKt")

package com.elvodex.tv.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore for the saved login.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "credentials")
