package com.elvodex.tv.ui.home

/**
 * Suspends until the series-info refresh ends; a failure returns as a Result value.
 */
internal suspend fun seriesInfoJob(viewModel: HomeViewModel): Result<Unit> {
    val result = viewModel.playlistRepository.refreshSeriesInfo()
    return result
}
