package com.elvodex.tv.data.repository

import com.elvodex.tv.data.api.IptvApiService
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class PlaylistRepository(
    private val api: IptvApiService,
    private val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    private val cacheManager: CacheManager
) {

    companion object

    /**
     * Fetch series details for series whose info is missing or outdated.
     * For each such series, fetches episodes and seasons from the API.
     * @param concurrency number of parallel requests
     */
    suspend fun refreshSeriesInfo(concurrency: Int): Result<Unit> {
        return try {
            // Only the first emission is read. An empty flow or a null value fails fast before any
            // database or API work.
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = creds

            val seriesList = database.seriesStreamDao().getAllStreamsOnce()
            // With no series, the timestamp is still updated, so an empty catalogue counts as
            // fresh.
            if (seriesList.isEmpty()) {
                cacheManager.getCacheTimestampDataStore().updateSeriesInfoTimestamp()
                return Result.success(Unit)
            }

            // Build map of existing series info
            val existingInfoMap = database.seriesInfoDao().getAllInfo().associateBy { it.seriesId }

            // Filter series that need update
            val seriesToFetch = seriesList.filter { series ->
                val existing = existingInfoMap[series.seriesId]
                // Skip only when the stored info has the same non-blank lastModified. A null or
                // blank lastModified, or no stored info, always triggers a fetch.
                !(!series.lastModified.isNullOrBlank() && series.lastModified == existing?.lastModified)
            }

            if (seriesToFetch.isEmpty()) {
                cacheManager.getCacheTimestampDataStore().updateSeriesInfoTimestamp()
                return Result.success(Unit)
            }

            // Caps in-flight API calls at concurrency. The Semaphore constructor rejects a value
            // below 1, and the outer catch turns that into Result.failure.
            val seriesSemaphore = Semaphore(concurrency)
            // The launched coroutines may add from several threads at once, so the lists and the
            // counter are thread-safe.
            val seriesInfoEntities = Collections.synchronizedList(mutableListOf<SeriesInfoEntity>())
            val episodeEntities = Collections.synchronizedList(mutableListOf<SeriesEpisodeEntity>())
            val failureCount = AtomicInteger(0)

            android.util.Log.d("PlaylistRepository", "refreshSeriesInfo: totalSeries=${seriesList.size} toFetch=${seriesToFetch.size}")
            android.util.Log.i("PlaylistRepository", "SERIES_API info totalSeries=${seriesList.size} toFetch=${seriesToFetch.size}")

            coroutineScope {
                suspend fun fetchSeriesDetails(series: SeriesStreamEntity) {
                    seriesSemaphore.withPermit {
                        try {
                            // Debug logging for first series
                            if (failureCount.get() == 0 && seriesInfoEntities.isEmpty()) {
                                android.util.Log.d("PlaylistRepository", "fetchSeries: seriesId=${series.seriesId}, seriesIdRaw=${series.seriesIdRaw}")
                            }

                            val response = api.getSeriesInfo(username, password, series.seriesIdRaw)
                            val info = response.info

                            seriesInfoEntities.add(
                                SeriesInfoEntity(
                                    seriesId = series.seriesId,
                                    seriesName = series.seriesName,
                                    seriesIdRaw = series.seriesIdRaw,
                                    categoryId = series.categoryId,
                                    name = info?.name,
                                    title = info?.title,
                                    year = info?.year,
                                    cover = info?.cover,
                                    plot = info?.plot,
                                    cast = info?.cast,
                                    director = info?.director,
                                    genre = info?.genre,
                                    releaseDate = info?.releaseDate,
                                    lastModified = series.lastModified,
                                    rating = info?.rating,
                                    rating5based = info?.rating5based,
                                    youtubeTrailer = info?.youtubeTrailer,
                                    episodeRunTime = info?.episodeRunTime
                                )
                            )

                            // The id combines the season map key with episode.id, so the same
                            // episode id under different seasons stays distinct. For example,
                            // series 7, season "2", episode 15 gives "7_2_15". seasonNumber comes
                            // from the episode itself.
                            response.episodes.forEach { (season, episodes) ->
                                episodes.forEach { episode ->
                                    episodeEntities.add(
                                        SeriesEpisodeEntity(
                                            id = "${series.seriesId}_${season}_${episode.id}",
                                            seriesId = series.seriesId,
                                            seasonNumber = episode.season,
                                            episodeId = episode.id,
                                            episodeTitle = episode.title,
                                            episodeNum = episode.episodeNumber,
                                            streamIdRaw = episode.streamId,
                                            importedAt = System.currentTimeMillis()
                                        )
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // The error is swallowed so one failing series does not cancel its
                            // siblings in coroutineScope. Its stored info keeps the old
                            // lastModified, so it is fetched again on the next run.
                            failureCount.incrementAndGet()
                            android.util.Log.w("PlaylistRepository", "fetchSeries failed: ${series.seriesId}", e)
                        }
                    }
                }

                // All coroutines are launched at once and the semaphore throttles them. The batch
                // insert below runs only after every one has finished.
                seriesToFetch.map { series -> launch { fetchSeriesDetails(series) } }.forEach { it.join() }
            }

            // Store series info
            if (seriesInfoEntities.isNotEmpty()) {
                // Only series fetched successfully are written, and the memory cache is filled
                // from the same entities.
                database.seriesInfoDao().insertInfoBatch(seriesInfoEntities)
                seriesInfoEntities.forEach { info ->
                    cacheManager.getMemoryCache().putSeriesInfo(info.seriesId, info)
                }
            }

            // Timestamps update after store
            cacheManager.getCacheTimestampDataStore().updateSeriesInfoTimestamp()

            android.util.Log.d("PlaylistRepository", "refreshSeriesInfo: stored info=${seriesInfoEntities.size} episodes=${episodeEntities.size}")
            android.util.Log.i("PlaylistRepository", "SERIES_API info stored infoCount=${seriesInfoEntities.size} episodeCount=${episodeEntities.size}")
            // Success is returned even if some or all fetches failed. Those failures show only in
            // failureCount and the logs.
            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.w("PlaylistRepository", "refreshSeriesInfo error", e)
            android.util.Log.i("PlaylistRepository", "SERIES_API info exception=${e.message}")
            Result.failure(e)
        }
    }

}
