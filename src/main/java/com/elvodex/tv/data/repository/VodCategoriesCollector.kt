package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.VodCategoryEntity

import kotlinx.coroutines.flow.FlowCollector

/**
 * Puts each emitted list of VOD categories into the memory cache, then forwards it downstream.
 */
internal class VodCategoriesCollector(
    private val repository: PlaylistRepository,
    private val downstream: FlowCollector<List<VodCategoryEntity>>,
) : FlowCollector<List<VodCategoryEntity>> {
    /**
     * The cache is updated first, so downstream collectors reading the memory cache during emit
     * see this list.
     */
    override suspend fun emit(value: List<VodCategoryEntity>) {
        repository.cacheManager.memoryCache.putVodCategories(value)
        downstream.emit(value)
    }
}
