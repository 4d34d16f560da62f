/*
 * Merges database categories known to have streams with memory-cached categories whose cached
 * stream list is non-empty, sorts the result by order, and stores it in the memory cache before
 * returning it.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.LiveCategoryEntity

internal class LiveCategoriesMerger(private val repository: PlaylistRepository) {
    suspend operator fun invoke(
        allCategories: List<LiveCategoryEntity>,
        dbNonEmptyCategories: List<LiveCategoryEntity>
    ): List<LiveCategoryEntity> {
        // Merge memory-only categories that have streams
        val memoryCategoriesWithStreams = allCategories.filter { category ->
            !repository.cacheManager.getMemoryCache()
                .getLiveStreamsForCategory(category.categoryId).isNullOrEmpty()
        }
        // A category found in both sources keeps its database copy, and the set makes each lookup
        // constant time.
        val dbNonEmptyIds = dbNonEmptyCategories.map { it.categoryId }.toSet()
        val memoryOnlyNonEmptyCategories = memoryCategoriesWithStreams
            .filter { it.categoryId !in dbNonEmptyIds }
        // Combine and re-sort
        val combinedCategories = dbNonEmptyCategories + memoryOnlyNonEmptyCategories
        // The sort is stable, so on tied order values database entries stay ahead of memory-only
        // ones.
        val combinedSortedCategories = combinedCategories.sortedWith(LiveCategoryOrderComparator())
        // Update memory cache with fresh data
        repository.cacheManager.getMemoryCache().putLiveCategories(combinedSortedCategories)
        return combinedSortedCategories
    }
}
