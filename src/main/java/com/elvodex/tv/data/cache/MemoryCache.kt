/*
 * Keeps fetched live, VOD and series data in memory so repeat lookups can skip a reload. Each
 * entry records when it was made and counts as missing once it is more than thirty minutes old.
 * Category lists are stored under one fixed key, while stream lists, info and episodes are keyed
 * by category, stream or series id. Most stores use the nested LRU class, which locks every call
 * and drops expired entries when they are read. Live streams use a ConcurrentHashMap with its own
 * size cap and expiry check. Callers get before a fetch, put after it, and invalidate or clear to
 * force a refresh.
 */
package com.elvodex.tv.data.cache

import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import com.elvodex.tv.data.model.VodInfoEntity
import com.elvodex.tv.data.model.VodStreamEntity
import java.util.concurrent.ConcurrentHashMap

class MemoryCache {

    /**
     * Age is measured from the wall-clock millis taken at construction, so putting the same data
     * again restarts its lifetime. A get does not extend it.
     */
    private data class CacheEntry<T>(
        val data: T,
        val timestamp: Long = System.currentTimeMillis()
    )

    companion object {
        /**
         * 30 * 60 * 1000 = 1,800,000 ms. An entry put at t=0 is still returned at 1,800,000 and
         * expired at 1,800,001, because the test is strictly greater-than.
         */
        private const val DEFAULT_TTL_MS = 30 * 60 * 1000L // 30 minutes
        /**
         * Every category store uses this one key, so each of them holds at most one entry despite
         * a capacity of 4.
         */
        private const val CACHE_KEY_ALL = "all"
    }

    private val liveCategoriesCache = BoundedCache<String, List<LiveCategoryEntity>>(4)

    // Live streams keyed by category id; size is capped manually in putLiveStreamsForCategory.
    private val liveStreamsCache = ConcurrentHashMap<String, CacheEntry<List<LiveStreamEntity>>>()

    // Reasonable cap to avoid unbounded growth for many category pages
    private val liveStreamsMaxEntries = 64

    private val vodCategoriesCache = BoundedCache<String, List<VodCategoryEntity>>(4)

    // VOD streams keyed by category id; bounded to prevent unbounded growth when many categories are opened
    private val vodStreamsCache = BoundedCache<String, List<VodStreamEntity>>(64)

    // VOD info keyed by stream ID; bounded to avoid bloating memory
    private val vodInfoCache = BoundedCache<String, VodInfoEntity>(256)

    // Series Categories cache (bounded)
    private val seriesCategoriesCache = BoundedCache<String, List<SeriesCategoryEntity>>(4)

    // Bounded cache for Series Streams keyed by category id
    private val seriesStreamsCache = BoundedCache<String, List<SeriesStreamEntity>>(64)

    // In-memory cache of series info keyed by seriesId (bounded)
    private val seriesInfoCache = BoundedCache<String, SeriesInfoEntity>(256)

    // Cache for episodes keyed by seriesId (bounded)
    private val seriesEpisodesCache = BoundedCache<String, List<SeriesEpisodeEntity>>(256)

    /**
     * Simple thread-safe access-order LRU cache with max entry count.
     */
    private class BoundedCache<K, V>(private val maxEntries: Int, private val ttlMs: Long = DEFAULT_TTL_MS) {
        // access-order LinkedHashMap to implement simple LRU
        private val map = object : LinkedHashMap<K, CacheEntry<V>>(16, 0.75f, true) {
            // LinkedHashMap calls this after each insert, and returning true drops the least
            // recently accessed entry. With a cap of 64, adding a 65th distinct key evicts the one
            // touched longest ago.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, CacheEntry<V>>?): Boolean {
                return size > maxEntries
            }
        }

        @Synchronized
        fun put(key: K, value: CacheEntry<V>) {
            map[key] = value
        }

        @Synchronized
        fun get(key: K): CacheEntry<V>? {
            // In access order, this read moves the entry to the most-recent end, even when it then
            // turns out to be expired.
            val entry = map[key] ?: return null
            // honor TTL
            if (isExpired(entry)) {
                // Removing on read frees the slot right away. Expired entries that are never read
                // stay until LRU eviction or clear.
                map.remove(key)
                return null
            }
            return entry
        }

        @Synchronized
        fun remove(key: K) {
            map.remove(key)
        }

        @Synchronized
        fun clear() {
            map.clear()
        }

        // The count includes expired entries that have not been read since they aged out.
        @Synchronized
        fun size(): Int = map.size

        private fun isExpired(entry: CacheEntry<V>): Boolean {
            return System.currentTimeMillis() - entry.timestamp > ttlMs
        }
    }

    // ========== Live TV ==========

    fun putLiveCategories(categories: List<LiveCategoryEntity>) {
        // Replaces any earlier list and restarts its thirty-minute lifetime.
        liveCategoriesCache.put(CACHE_KEY_ALL, CacheEntry(categories))
    }

    fun getLiveCategories(): List<LiveCategoryEntity>? {
        val entry = liveCategoriesCache.get(CACHE_KEY_ALL)
        // Null means the list was never stored or has expired. A stored empty list comes back
        // empty, which is distinct from a miss.
        return entry?.data
    }

    fun invalidateLiveCategories() {
        liveCategoriesCache.remove(CACHE_KEY_ALL)
    }

    fun putLiveStreamsForCategory(categoryId: String, streams: List<LiveStreamEntity>) {
        // The new entry is written before the size check, so the map can briefly hold 65 entries.
        // Concurrent puts can each trigger an eviction.
        liveStreamsCache[categoryId] = CacheEntry(streams)
        // Maintain bounded size by evicting an entry if necessary
        if (liveStreamsCache.size > liveStreamsMaxEntries) {
            // naive eviction: remove first key found
            val keyIterator = liveStreamsCache.keys.iterator()
            if (keyIterator.hasNext()) {
                liveStreamsCache.remove(keyIterator.next())
            }
        }
    }

    fun getLiveStreamsForCategory(categoryId: String): List<LiveStreamEntity>? {
        val entry = liveStreamsCache[categoryId] ?: return null
        // This map has no expiry of its own, so the outer check applies the same thirty-minute
        // limit that BoundedCache uses.
        if (isExpired(entry)) {
            liveStreamsCache.remove(categoryId)
            return null
        }
        return entry.data
    }

    fun invalidateLiveStreamsForCategory(categoryId: String) {
        liveStreamsCache.remove(categoryId)
    }

    fun invalidateAllLiveStreams() {
        liveStreamsCache.clear()
    }

    /**
     * Same rule as BoundedCache.isExpired, but with the TTL fixed at DEFAULT_TTL_MS.
     */
    private fun isExpired(entry: CacheEntry<*>): Boolean {
        return System.currentTimeMillis() - entry.timestamp > DEFAULT_TTL_MS
    }

    // ========== VOD ==========

    fun putVodCategories(categories: List<VodCategoryEntity>) {
        vodCategoriesCache.put(CACHE_KEY_ALL, CacheEntry(categories))
    }

    fun getVodCategories(): List<VodCategoryEntity>? {
        val entry = vodCategoriesCache.get(CACHE_KEY_ALL)
        return entry?.data
    }

    fun invalidateVodCategories() {
        vodCategoriesCache.remove(CACHE_KEY_ALL)
    }

    fun putVodStreamsForCategory(categoryId: String, streams: List<VodStreamEntity>) {
        // Putting a category again refreshes its timestamp and makes it the most recent entry, so
        // it is the last to be evicted.
        vodStreamsCache.put(categoryId, CacheEntry(streams))
    }

    fun getVodStreamsForCategory(categoryId: String): List<VodStreamEntity>? {
        val entry = vodStreamsCache.get(categoryId)
        return entry?.data
    }

    fun invalidateVodStreamsForCategory(categoryId: String) {
        vodStreamsCache.remove(categoryId)
    }

    fun invalidateAllVodStreams() {
        vodStreamsCache.clear()
    }

    // VOD Info cache methods (keyed by stream ID)
    fun putVodInfo(streamId: String, info: VodInfoEntity) {
        vodInfoCache.put(streamId, CacheEntry(info))
    }

    fun getVodInfo(streamId: String): VodInfoEntity? {
        val entry = vodInfoCache.get(streamId)
        return entry?.data
    }

    fun invalidateVodInfo(streamId: String) {
        vodInfoCache.remove(streamId)
    }

    fun clearVodInfo() {
        vodInfoCache.clear()
    }

    /* Series Categories cache */
    fun putSeriesCategories(categories: List<SeriesCategoryEntity>) {
        seriesCategoriesCache.put(CACHE_KEY_ALL, CacheEntry(categories))
    }

    fun getSeriesCategories(): List<SeriesCategoryEntity>? {
        val entry = seriesCategoriesCache.get(CACHE_KEY_ALL)
        return entry?.data
    }

    fun invalidateSeriesCategories() {
        seriesCategoriesCache.remove(CACHE_KEY_ALL)
    }

    /* Series Streams (per-category) cache */
    fun putSeriesStreamsForCategory(categoryId: String, streams: List<SeriesStreamEntity>) {
        seriesStreamsCache.put(categoryId, CacheEntry(streams))
    }

    fun getSeriesStreamsForCategory(categoryId: String): List<SeriesStreamEntity>? {
        val entry = seriesStreamsCache.get(categoryId)
        return entry?.data
    }

    fun invalidateSeriesStreamsForCategory(categoryId: String) {
        seriesStreamsCache.remove(categoryId)
    }

    fun invalidateAllSeriesStreams() {
        seriesStreamsCache.clear()
    }

    /* Series Info cache (keyed by seriesId) */
    fun putSeriesInfo(seriesId: String, info: SeriesInfoEntity) {
        seriesInfoCache.put(seriesId, CacheEntry(info))
    }

    fun getSeriesInfo(seriesId: String): SeriesInfoEntity? {
        val entry = seriesInfoCache.get(seriesId)
        return entry?.data
    }

    fun invalidateSeriesInfo(seriesId: String) {
        seriesInfoCache.remove(seriesId)
    }

    fun clearSeriesInfo() {
        seriesInfoCache.clear()
    }

    /**
     * Cache series episodes keyed by seriesId.
     */
    fun putSeriesEpisodes(seriesId: String, episodes: List<SeriesEpisodeEntity>) {
        seriesEpisodesCache.put(seriesId, CacheEntry(episodes))
    }

    fun getSeriesEpisodes(seriesId: String): List<SeriesEpisodeEntity>? {
        val entry = seriesEpisodesCache.get(seriesId)
        return entry?.data
    }

    fun invalidateSeriesEpisodes(seriesId: String) {
        seriesEpisodesCache.remove(seriesId)
    }

    fun clearSeriesEpisodes() {
        seriesEpisodesCache.clear()
    }

    // ========== Common ==========

    fun clearAll() {
        liveCategoriesCache.clear()
        liveStreamsCache.clear()
        vodCategoriesCache.clear()
        vodStreamsCache.clear()
        vodInfoCache.clear()
        seriesCategoriesCache.clear()
        seriesStreamsCache.clear()
        seriesInfoCache.clear()
        seriesEpisodesCache.clear()
    }

    /**
     * Each count is a raw entry count that includes expired entries not yet read. The live streams
     * count reads the ConcurrentHashMap size without any lock.
     */
    fun getCacheStats(): CacheStats {
        return CacheStats(
            liveCategoriesCount = liveCategoriesCache.size(),
            liveStreamsCount = liveStreamsCache.size,
            vodCategoriesCount = vodCategoriesCache.size(),
            vodStreamsCount = vodStreamsCache.size(),
            vodInfoCount = vodInfoCache.size(),
            seriesCategoriesCount = seriesCategoriesCache.size(),
            seriesStreamsCount = seriesStreamsCache.size(),
            seriesInfoCount = seriesInfoCache.size(),
            seriesEpisodesCount = seriesEpisodesCache.size()
        )
    }
}
