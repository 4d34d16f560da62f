/*
 * Logs in against the Xtream API and keeps the credentials in a data store, which also supplies
 * the stored credentials and device name as flows. login saves credentials only after a successful
 * response whose auth value is 1. autoLogin sends the first stored credentials through the same
 * API call. logout clears the stored credentials.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.XtreamLoginResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

class AuthRepository(
    private val api: XtreamApi,
    private val credentialsDataStore: CredentialsDataStore
) {

    /**
     * The JVM names keep these property getters from clashing with getCredentials and
     * getDeviceName, which would otherwise compile to the same signatures.
     */
    @get:JvmName("credentialsFlow")
    val credentials: Flow<Pair<String, String>?> = credentialsDataStore.credentials

    @get:JvmName("deviceNameFlow")
    val deviceName: Flow<String?> = credentialsDataStore.deviceName

    fun getCredentials(): Flow<Pair<String, String>?> = credentials

    fun getDeviceName(): Flow<String?> = deviceName

    suspend fun login(username: String, password: String, deviceName: String? = null): Result<XtreamLoginResponse> {
        return try {
            val response = api.login(username, password)
            if (response.isSuccessful) {
                // A successful response with no body is a failure, and nothing is saved.
                val loginResponse = response.body() ?: return Result.failure(Exception("Empty response"))
                // Only auth equal to 1 counts as success. Any other value returns a failure
                // carrying the server's message.
                if (loginResponse.userInfo.auth == 1) {
                    credentialsDataStore.saveCredentials(username, password, deviceName)
                    Result.success(loginResponse)
                } else {
                    Result.failure(Exception("Authentication failed: ${loginResponse.userInfo.message}"))
                }
            } else {
                Result.failure(Exception("Login failed: ${response.message()}"))
            }
        } catch (e: Exception) {
            // Exceptions, network errors included, are returned as a failed Result and are not
            // thrown.
            Result.failure(e)
        }
    }

    suspend fun autoLogin(): XtreamLoginResponse? {
        return try {
            // Only the first emitted value is read. If it is null, or the flow ends without a
            // value, the method returns null without a network call.
            val creds = credentials.firstOrNull() ?: return null
            val (username, password) = creds
            val response = api.login(username, password)
            if (response.isSuccessful) {
                val loginResponse = response.body()
                if (loginResponse?.userInfo?.auth == 1) loginResponse else null
            } else null
        } catch (e: Exception) {
            // Errors and rejected credentials both end as null, so callers cannot tell them apart.
            null
        }
    }

    suspend fun saveDeviceName(deviceName: String) {
        credentialsDataStore.saveDeviceName(deviceName)
    }

    suspend fun logout() {
        credentialsDataStore.clearCredentials()
    }

    suspend fun isLoggedIn(): Boolean {
        // Checks only that credentials are stored. The server is not asked.
        return credentials.firstOrNull() != null
    }
}
