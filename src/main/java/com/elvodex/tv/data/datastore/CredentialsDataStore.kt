/*
 * Persists a username, password and optional device name in a Preferences DataStore and exposes
 * them as flows that re-emit after every edit. Writes go through suspend edit calls, and each
 * call's changes are applied together.
 */
package com.elvodex.tv.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore for the saved login.
 */
internal val Context.credentialsDataStore: DataStore<Preferences> by preferencesDataStore(name = "credentials")

class CredentialsDataStore(private val context: Context) {
    // Taken from the file-level delegate, so every instance of this class reads and writes the
    // same "credentials" store.
    private val dataStore: DataStore<Preferences> = context.credentialsDataStore

    private object Keys {
        val USERNAME = stringPreferencesKey("username")
        val PASSWORD = stringPreferencesKey("password")
        val DEVICE_NAME = stringPreferencesKey("device_name")
    }

    // Renames the JVM getter so it does not clash with getCredentials() below, which would
    // otherwise have the same JVM signature.
    @get:JvmName("credentialsFlow")
    val credentials: Flow<Pair<String, String>?> = dataStore.data.map { preferences ->
        val username = preferences[Keys.USERNAME]
        val password = preferences[Keys.PASSWORD]
        // Emits null unless both keys are stored, so a username saved without a password yields
        // null.
        if (username != null && password != null) {
            username to password
        } else {
            null
        }
    }

    val deviceName: Flow<String?> = dataStore.data.map { preferences ->
        preferences[Keys.DEVICE_NAME]
    }

    fun getCredentials(): Flow<Pair<String, String>?> = credentials

    suspend fun saveCredentials(username: String, password: String, deviceName: String? = null) {
        dataStore.edit { preferences ->
            preferences[Keys.USERNAME] = username
            preferences[Keys.PASSWORD] = password
            // A null deviceName leaves any stored device name in place rather than removing it.
            if (deviceName != null) {
                preferences[Keys.DEVICE_NAME] = deviceName
            }
        }
    }

    suspend fun saveDeviceName(deviceName: String) {
        dataStore.edit { preferences ->
            preferences[Keys.DEVICE_NAME] = deviceName
        }
    }

    // Removes all three keys in one edit, so the credentials flow then emits null.
    suspend fun clearCredentials() {
        dataStore.edit { preferences ->
            preferences.remove(Keys.USERNAME)
            preferences.remove(Keys.PASSWORD)
            preferences.remove(Keys.DEVICE_NAME)
        }
    }
}
