package com.elvodex.tv.data.repository

import kotlinx.coroutines.CoroutineScope

/** Job that refreshes the live categories. */
internal class RefreshLiveCategoriesJob(
    private val repository: PlaylistRepository
) {
    /**
     * Returns the repository's Result directly, and the refresh runs in the caller's coroutine.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> =
        repository.refreshLiveCategories()
}

/**
 * Wrapper so refreshAllSectionsAndInfo can start live categories as its own parallel job.
 */
internal suspend fun refreshLiveCategoriesJob(repository: PlaylistRepository) = repository.refreshLiveCategories()
