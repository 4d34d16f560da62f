package com.elvodex.tv.data.repository

import android.content.Context
import android.util.Log
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.VodInfoEntity
import com.elvodex.tv.data.model.VodStreamEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PlaylistRepository (
    private val context: Context
) {
    private val database = AppDatabase.getDatabase(context)
    private val cacheManager = CacheManager(context)

    companion object {
        private const val TAG = "PlaylistRepository"
    }

    suspend fun getStreamById(streamId: String): LiveStreamEntity? {
        return database.liveStreamDao().getStreamById(streamId)
    }

    suspend fun getLiveStreamsCount(): Int = database.liveStreamDao().getStreamsCount()
    suspend fun getLiveCategoriesCount(): Int = database.liveCategoryDao().getCategoriesCount()

    /**
     * The count is taken from the full stream list each time the underlying flow emits.
     */
    fun observeLiveStreamsCount(): Flow<Int> =
        database.liveStreamDao().getAllStreams().map { streams -> streams.size }

    fun observeLiveCategoriesCount(): Flow<Int> =
        database.liveCategoryDao().getAllCategories().map { categories -> categories.size }

    suspend fun getVodById(vodId: String): VodStreamEntity? {
        return database.vodStreamDao().getStreamById(vodId)
    }

    suspend fun getSeriesById(seriesId: String): SeriesStreamEntity? {
        return database.seriesStreamDao().getSeriesById(seriesId)
    }

    suspend fun hasVodData(): Boolean {
        // Both counts are always queried before combining them
        val categories = database.vodCategoryDao().getCategoriesCount()
        val streams = database.vodStreamDao().getStreamsCount()
        // Data counts as present only when both the category and stream tables hold rows.
        return categories > 0 && streams > 0
    }

    suspend fun hasSeriesData(): Boolean {
        val categories = database.seriesCategoryDao().getCategoriesCount()
        val streams = database.seriesStreamDao().getStreamsCount()
        return categories > 0 && streams > 0
    }

    suspend fun getVodInfo(streamId: String): VodInfoEntity? {
        // Check memory cache first
        cacheManager.memoryCache.getVodInfo(streamId)?.let { return it }

        // Fall back to database
        val info = database.vodInfoDao().getInfo(streamId)
        // A missing row is not cached, so lookups for an unknown id reach the database on every
        // call.
        if (info != null) {
            cacheManager.memoryCache.putVodInfo(streamId, info)
        }
        return info
    }

    suspend fun getSeriesInfo(seriesId: String): SeriesInfoEntity? {
        cacheManager.memoryCache.getSeriesInfo(seriesId)?.let { return it }
        val info = database.seriesInfoDao().getInfo(seriesId)
        if (info != null) {
            cacheManager.memoryCache.putSeriesInfo(seriesId, info)
        }
        return info
    }

    suspend fun getSeriesEpisodes(seriesId: String): List<SeriesEpisodeEntity> {
        cacheManager.memoryCache.getSeriesEpisodes(seriesId)?.let { return it }
        val episodes = database.seriesEpisodeDao().getEpisodesForSeries(seriesId)
        // Unlike the info lookups, an empty list is cached too, so a series with no stored
        // episodes is answered from memory while that entry is held.
        cacheManager.memoryCache.putSeriesEpisodes(seriesId, episodes)
        return episodes
    }

    /**
     * When no series categories are stored yet, derives them from the given streams,
     * grouped by category id and named after the first stream's genre (or
     * "Series <id>" when that is blank), then stores and caches them.
     */
    private suspend fun ensureSeriesCategoriesExist(streams: List<SeriesStreamEntity>) {
        if (streams.isEmpty()) return
        val existing = database.seriesCategoryDao().getCategoriesCount()
        // The fallback only fills an empty table; it never adds to or merges with stored
        // categories.
        if (existing > 0) return

        // One category per distinct categoryId, named after the first stream's genre only. For id
        // 5 with genres "" then "Drama", the name is "Series 5", because a later genre is not
        // consulted.
        val categories = streams.groupBy { it.categoryId }.map { (categoryId, list) ->
            val candidate = list.firstOrNull()?.genre?.takeIf { !it.isBlank() }
            SeriesCategoryEntity(
                categoryId = categoryId,
                categoryName = candidate ?: "Series $categoryId",
                parentId = 0
            )
        }
        if (categories.isEmpty()) return

        // Inserting before caching means that if the insert throws, the memory cache is left
        // without these categories.
        database.seriesCategoryDao().insertCategories(categories)
        cacheManager.memoryCache.putSeriesCategories(categories)
        Log.i(TAG, "SERIES_API categories fallback derived=${categories.size} from streams")
    }

}
