/*
 * Hands the refresh of VOD streams to the view model's playlist repository and adds nothing.
 */
package com.elvodex.tv.ui.home

/**
 * Passes the VOD-stream refresh Result through unchanged, so the caller handles failure.
 */
internal suspend fun refreshVodStreams(viewModel: HomeViewModel): Result<Unit> {
    return viewModel.playlistRepository.refreshVodStreams()
}
