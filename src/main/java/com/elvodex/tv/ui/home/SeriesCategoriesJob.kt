package com.elvodex.tv.ui.home

/**
 * Suspends until the series-category refresh ends, returning its Result unchanged to the caller.
 */
internal suspend fun seriesCategoriesJob(viewModel: HomeViewModel): Result<Unit> {
    val result = viewModel.playlistRepository.refreshSeriesCategories()
    return result
}
