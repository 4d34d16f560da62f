/*
 * Stores each emitted list of VOD streams in the memory cache under one category ID, then forwards
 * the list downstream.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.VodStreamEntity
import kotlinx.coroutines.flow.FlowCollector

/** Collector that caches VOD streams then emits them. */
internal class VodStreamsByCategoryCollector(
    private val repository: PlaylistRepository,
    private val categoryId: String,
    private val downstream: FlowCollector<List<VodStreamEntity>>
) : FlowCollector<List<VodStreamEntity>> {
    override suspend fun emit(streams: List<VodStreamEntity>) {
        // The cache write comes before forwarding, so downstream never sees a list that is not yet
        // cached.
        repository.cacheManager.getMemoryCache().putVodStreamsForCategory(categoryId, streams)
        downstream.emit(streams)
    }
}
