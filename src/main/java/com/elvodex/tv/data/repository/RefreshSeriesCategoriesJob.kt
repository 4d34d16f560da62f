package com.elvodex.tv.data.repository

/**
 * Series categories refresh, started in parallel with five others by refreshAllSectionsAndInfo.
 */
internal suspend fun refreshSeriesCategoriesJob(repository: PlaylistRepository) = repository.refreshSeriesCategories()
