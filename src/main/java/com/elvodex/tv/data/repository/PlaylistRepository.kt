package com.elvodex.tv.data.repository

import android.util.Log

import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.toEntity

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Repository for Xtream Codes playlist data.
 */
class PlaylistRepository {

    companion object {
        private const val TAG = "PlaylistRepository"
    }

    /**
     * Fetches info and episodes for each series in parallel, with no more running at once than the
     * semaphore has permits. An exception from any request fails the whole scope and cancels the
     * other fetches, while HTTP errors only add to failureCount.
     */
    private suspend fun refreshSeriesInfo(
        seriesToFetch: List<SeriesStreamEntity>,
        semaphore: Semaphore,
        failureCount: AtomicInteger,
        username: String,
        password: String,
        infoEntities: MutableList<SeriesInfoEntity>,
        episodeEntities: MutableList<SeriesEpisodeEntity>
    ) = coroutineScope {
        seriesToFetch.map { seriesStream ->
            async(Dispatchers.IO) {
                // The limit is checked only after a permit is acquired, so requests already in
                // flight still finish. The count can go past 50, and later series are skipped
                // without a log line.
                semaphore.withPermit {
                    val sId = seriesStream.seriesId
                    // Stop issuing requests once too many have failed
                    if (failureCount.get() < 50) {
                        val response = api.getSeriesInfo(username, password, seriesId = sId)
                        if (response.isSuccessful) {
                            val infoResp = response.body()
                            if (infoResp != null) {
                                infoEntities.add(infoResp.info.toEntity(seriesStream))
                                // Every list in the episodes map is merged into one list for this
                                // series.
                                val episodes = infoResp.episodes.values.flatten().map { 
                                    it.toEntity(sId) 
                                }
                                // Old rows are deleted before the insert, so episodes the server
                                // no longer returns do not stay behind.
                                database.seriesEpisodeDao().let { dao ->
                                    dao.deleteEpisodesForSeries(sId)
                                    dao.insertEpisodes(episodes)
                                }
                                cacheManager.memoryCache.putSeriesEpisodes(sId, episodes)
                                episodeEntities.addAll(episodes)
                                Log.d(TAG, "refreshSeriesInfo: seriesId=$sId episodes=${episodes.size}")
                                Log.i(TAG, "SERIES_API info seriesId=$sId episodes=${episodes.size}")
                            } else {
                                Log.w(TAG, "refreshSeriesInfo: empty body for seriesId=$sId")
                                Log.i(TAG, "SERIES_API info empty-body seriesId=$sId")
                            }
                        } else if (response.code() == 404) {
                            // Series no longer exists on the server: drop it locally
                            database.seriesEpisodeDao().deleteEpisodesForSeries(sId)
                            database.seriesInfoDao().deleteInfoByIds(listOf(sId))
                            database.seriesStreamDao().deleteStreamsByIds(listOf(sId))
                            cacheManager.memoryCache.invalidateSeriesEpisodes(sId)
                            cacheManager.memoryCache.invalidateSeriesInfo(sId)
                            // The cached stream list for this category still holds the removed
                            // series, so it is dropped too.
                            cacheManager.memoryCache.invalidateSeriesStreamsForCategory(seriesStream.categoryId)
                            // A 404 also counts toward the failure limit.
                            val failCount = failureCount.incrementAndGet()
                            Log.w(TAG, "refreshSeriesInfo: removed stale seriesId=$sId after 404 (failures=$failCount)")
                        } else {
                            val failCount = failureCount.incrementAndGet()
                            Log.w(TAG, "refreshSeriesInfo: failed for seriesId=$sId code=${response.code()} message=${response.message()}")
                            Log.i(TAG, "SERIES_API info failed seriesId=$sId code=${response.code()} msg=${response.message()} (failures=$failCount)")
                        }
                    }
                }
            }
        }.awaitAll()
    }
}
