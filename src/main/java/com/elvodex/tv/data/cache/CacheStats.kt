package com.elvodex.tv.data.cache

/**
 * Cache statistics
 */
data class CacheStats(

    val liveCategoriesCount: Int,
    val liveStreamsCount: Int,
    val vodCategoriesCount: Int,
    val vodStreamsCount: Int,
    val vodInfoCount: Int,
    val seriesCategoriesCount: Int,
    val seriesStreamsCount: Int,
    val seriesInfoCount: Int,
    val seriesEpisodesCount: Int
)
