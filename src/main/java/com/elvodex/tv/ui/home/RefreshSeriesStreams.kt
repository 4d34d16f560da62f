/*
 * Hands the refresh of series streams to the playlist repository that the view model holds.
 */
package com.elvodex.tv.ui.home

/**
 * Passes the series-stream refresh Result through unchanged, so the caller handles failure.
 */
internal suspend fun refreshSeriesStreams(viewModel: HomeViewModel): Result<Unit> {
    return viewModel.playlistRepository.refreshSeriesStreams()
}
