package com.elvodex.tv.data.repository

/**
 * Series categories refresh, started in parallel with five others by refreshAllPlaylistsBody.
 */
internal suspend fun refreshSeriesCategoriesJob(repository: PlaylistRepository) = repository.refreshSeriesCategories()
