/*
 * Logs in through the auth repository and, only when that succeeds, schedules a background sync;
 * either outcome comes back as a Result with no value.
 */
package com.elvodex.tv.domain.usecase

import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.SyncManager

class LoginUseCase(
    private val authRepository: AuthRepository,
    private val playlistRepository: PlaylistRepository,
    private val syncManager: SyncManager,
    private val cacheManager: CacheManager
) {
    suspend operator fun invoke(username: String, password: String, deviceName: String? = null): Result<Unit> {
        return try {
            val loginResult = authRepository.login(username, password, deviceName)
            if (loginResult.isFailure) {
                // Mapping with an empty lambda turns the failed login Result into Result<Unit>
                // with the same exception, and the early return skips scheduling sync.
                return loginResult.map { }
            }
            syncManager.scheduleSync()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
