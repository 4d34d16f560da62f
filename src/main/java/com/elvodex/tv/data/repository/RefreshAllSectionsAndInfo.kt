/*
 * Waits for all six section refreshes before looking at any result, then runs the VOD and series
 * info refreshes one after the other, and only when all eight succeed updates the playlist
 * timestamps. Failures are carried as Result values, so the function returns the first one it
 * meets instead of throwing.
 */
package com.elvodex.tv.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Refreshes all categories and streams in parallel, then VOD and series info.
 */
internal suspend fun refreshAllSectionsAndInfo(
    repository: PlaylistRepository,
    scope: CoroutineScope
): Result<Unit> = coroutineScope {
    // The six refreshes run at once. A thrown exception cancels the others through coroutineScope;
    // a returned failure does not.
    val liveCat = async { refreshLiveCategoriesJob(repository) }
    val liveStr = async { refreshLiveStreamsJob(repository) }
    val vodCat = async { refreshVodCategoriesJob(repository) }
    val vodStr = async { refreshVodStreamsJob(repository) }
    val seriesCat = async { refreshSeriesCategoriesJob(repository) }
    val seriesStr = async { refreshSeriesStreamsJob(repository) }

    // Results keep this list order, so the failure reported is the first by position, not by
    // completion time.
    val results = listOf(liveCat, liveStr, vodCat, vodStr, seriesCat, seriesStr).awaitAll()

    // Check if any failed
    val firstFailure = results.find { it.isFailure }
    // For example, if both the live stream and the series category refreshes failed, the live
    // stream failure is the one returned.
    if (firstFailure != null) {
        // Any failure skips the info refreshes and leaves the playlist timestamps unchanged.
        return@coroutineScope firstFailure
    }

    // Refresh VOD/Series info after streams
    val vodInfoResult = repository.refreshVodInfo()
    // Series info starts only after VOD info returns, and it runs even when VOD info failed.
    val seriesInfoResult = repository.refreshSeriesInfo()

    if (vodInfoResult.isFailure || seriesInfoResult.isFailure) {
        // When both info refreshes fail, the VOD error is the one returned.
        return@coroutineScope vodInfoResult.exceptionOrNull()?.let { Result.failure(it) }
            ?: seriesInfoResult.exceptionOrNull()?.let { Result.failure(it) }
            ?: Result.success(Unit)
    }

    // Update global playlist timestamps after all refreshes complete
    repository.cacheManager.updatePlaylistTimestamps()

    Result.success(Unit)
}
