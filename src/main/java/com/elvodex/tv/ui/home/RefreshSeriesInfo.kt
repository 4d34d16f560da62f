/*
 * Hands a series-info refresh to the view model's playlist repository without any extra handling.
 */
package com.elvodex.tv.ui.home

/**
 * Suspends until the series-info refresh ends; a failure returns as a Result value.
 */
internal suspend fun refreshSeriesInfo(viewModel: HomeViewModel): Result<Unit> {
    return viewModel.playlistRepository.refreshSeriesInfo()
}
