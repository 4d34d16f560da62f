/*
 * Stores each emitted list of series in the memory cache under one category ID, then forwards the
 * list downstream unchanged.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.SeriesStreamEntity
import kotlinx.coroutines.flow.FlowCollector

/** Collector that caches series then emits them. */
internal class SeriesByCategoryCollector(
    private val repository: PlaylistRepository,
    private val categoryId: String,
    private val downstream: FlowCollector<List<SeriesStreamEntity>>
) : FlowCollector<List<SeriesStreamEntity>> {
    override suspend fun emit(streams: List<SeriesStreamEntity>) {
        // This runs before forwarding, so downstream receives a list the cache already holds.
        repository.cacheManager.getMemoryCache().putSeriesStreamsForCategory(categoryId, streams)
        downstream.emit(streams)
    }
}
