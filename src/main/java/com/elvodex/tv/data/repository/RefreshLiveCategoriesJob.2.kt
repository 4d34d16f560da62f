package com.elvodex.tv.data.repository

/**
 * Wrapper so refreshAllPlaylistsBody can start live categories as its own parallel job.
 */
internal suspend fun refreshLiveCategoriesJob(repository: PlaylistRepository) = repository.refreshLiveCategories()
