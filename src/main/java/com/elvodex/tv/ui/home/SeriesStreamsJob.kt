package com.elvodex.tv.ui.home

/**
 * Passes the series-stream refresh Result through unchanged, so the caller handles failure.
 */
internal suspend fun seriesStreamsJob(viewModel: HomeViewModel): Result<Unit> {
    val result = viewModel.playlistRepository.refreshSeriesStreams()
    return result
}
