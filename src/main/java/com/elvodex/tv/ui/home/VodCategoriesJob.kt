package com.elvodex.tv.ui.home

/**
 * Suspends until the VOD-category refresh ends, returning its Result unchanged to the caller.
 */
internal suspend fun vodCategoriesJob(viewModel: HomeViewModel): Result<Unit> {
    val result = viewModel.playlistRepository.refreshVodCategories()
    return result
}
