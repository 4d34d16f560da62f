package com.elvodex.tv.ui.home

/**
 * Passes the VOD-stream refresh Result through unchanged, so the caller handles failure.
 */
internal suspend fun vodStreamsJob(viewModel: HomeViewModel): Result<Unit> {
    val result = viewModel.playlistRepository.refreshVodStreams()
    return result
}
