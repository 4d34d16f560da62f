/*
 * Lets callers refresh series categories through the view model's playlist repository.
 */
package com.elvodex.tv.ui.home

/**
 * Suspends until the series-category refresh ends, returning its Result unchanged to the caller.
 */
internal suspend fun refreshSeriesCategories(viewModel: HomeViewModel): Result<Unit> {
    return viewModel.playlistRepository.refreshSeriesCategories()
}
