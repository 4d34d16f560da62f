/*
 * Exposes the repository's VOD categories refresh as a module-internal suspending call.
 */
package com.elvodex.tv.data.repository

internal suspend fun refreshVodCategoriesJob(repository: PlaylistRepository) = repository.refreshVodCategories()
