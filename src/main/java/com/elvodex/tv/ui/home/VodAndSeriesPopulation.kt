package com.elvodex.tv.ui.home

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Extension function to handle VOD/Series population after startup.
 * Skips the refresh when the cached data was updated recently.
 */
suspend fun CoroutineScope.populateVodAndSeries(viewModel: HomeViewModel) {
    try {
        val startTime = System.currentTimeMillis()
        Log.d("HomeViewModel", "Starting VOD/Series population after startup")

        // Check if we have recent cached data to avoid unnecessary API calls
        val cacheTimestampDataStore = viewModel.playlistRepository.cacheManager.cacheTimestampDataStore
        val vodLastUpdate = cacheTimestampDataStore.getVodStreamsLastUpdate()
        val seriesLastUpdate = cacheTimestampDataStore.getSeriesStreamsLastUpdate()
        val currentTime = System.currentTimeMillis()
        val maxRecentAge = 120_000L // 2 minutes - consider data "recent" if updated within this time

        // A null timestamp means no cached data, so it always refreshes. Example: an update 90,000
        // ms ago is within 120,000 and is skipped, while 121,000 ms triggers a refresh.
        val shouldRefreshVod = vodLastUpdate == null || (currentTime - vodLastUpdate) > maxRecentAge
        val shouldRefreshSeries = seriesLastUpdate == null || (currentTime - seriesLastUpdate) > maxRecentAge

        if (!shouldRefreshVod && !shouldRefreshSeries) {
            // Reports the VOD age when known, otherwise the series age.
            Log.d("HomeViewModel", "VOD/Series population: skipping refresh (data refreshed ${(currentTime - (vodLastUpdate ?: seriesLastUpdate ?: 0L)) / 1000}s ago)")
            return
        }

        // Each flag gates only its own group of fetches, and the ones started run concurrently in
        // this scope.
        val vodCategoriesDeferred =
            if (shouldRefreshVod) async { refreshVodCategories(viewModel) } else null
        val vodStreamsDeferred = if (shouldRefreshVod) async { refreshVodStreams(viewModel) } else null
        val seriesCategoriesDeferred =
            if (shouldRefreshSeries) async { refreshSeriesCategories(viewModel) } else null
        val seriesStreamsDeferred =
            if (shouldRefreshSeries) async { refreshSeriesStreams(viewModel) } else null
        // Series info is fetched for the stored series, so it waits for the series streams.
        val seriesInfoDeferred = if (shouldRefreshSeries) async { seriesStreamsDeferred?.await(); refreshSeriesInfo(viewModel) } else null

        // Await all deferreds - handle nulls
        vodCategoriesDeferred?.await()
        vodStreamsDeferred?.await()
        seriesCategoriesDeferred?.await()
        seriesStreamsDeferred?.await()
        seriesInfoDeferred?.await()

        val duration = System.currentTimeMillis() - startTime
        Log.d("HomeViewModel", "VOD/Series population completed after startup in ${duration}ms")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are only logged and never reach the caller; cancellation does.
        Log.w("HomeViewModel", "VOD/Series population failed after startup", e)
    }
}
