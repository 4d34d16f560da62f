/*
 * Lets callers refresh VOD categories through the view model's playlist repository.
 */
package com.elvodex.tv.ui.home

/**
 * Suspends until the VOD-category refresh ends, returning its Result unchanged to the caller.
 */
internal suspend fun refreshVodCategories(viewModel: HomeViewModel): Result<Unit> {
    return viewModel.playlistRepository.refreshVodCategories()
}
