/*
 * Stores each emitted list of live streams in the memory cache under one category ID, then
 * forwards the list downstream.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.flow.FlowCollector

/** Collector that caches streams then emits them. */
internal class LiveStreamsByCategoryCollector(
    private val repository: PlaylistRepository,
    private val categoryId: String,
    private val downstream: FlowCollector<List<LiveStreamEntity>>
) : FlowCollector<List<LiveStreamEntity>> {
    override suspend fun emit(streams: List<LiveStreamEntity>) {
        // The cache is updated before downstream receives the list.
        repository.cacheManager.getMemoryCache().putLiveStreamsForCategory(categoryId, streams)
        downstream.emit(streams)
    }
}
