package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.SeriesCategoryEntity

import kotlinx.coroutines.flow.FlowCollector

/**
 * Puts each emitted list of series categories into the memory cache, then forwards it downstream.
 */
internal class SeriesCategoriesCollector(
    private val repository: PlaylistRepository,
    private val downstream: FlowCollector<List<SeriesCategoryEntity>>,
) : FlowCollector<List<SeriesCategoryEntity>> {
    /**
     * The memory cache is written before forwarding, so code that reads the cache while handling
     * the emitted list sees it.
     */
    override suspend fun emit(value: List<SeriesCategoryEntity>) {
        repository.cacheManager.memoryCache.putSeriesCategories(value)
        downstream.emit(value)
    }
}
