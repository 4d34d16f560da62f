/*
 * Keeps playlist data for live TV, VOD and series in three layers: an in-memory cache, the Room
 * database and the remote APIs. Read methods return cold flows that first emit what the memory
 * cache holds and then follow a DAO query, while refresh methods read the stored credentials, call
 * an Xtream endpoint, write to Room, move that section's timestamp in cacheTimestampDataStore and
 * refill the memory cache. Public refresh methods catch exceptions and report through Result
 * rather than throwing. A fast path loads a live-only snapshot from the realtime API and then
 * starts the realtime client, whose playlist id and start time are tracked so that repeated starts
 * can be dropped.
 */
package com.elvodex.tv.data.repository

import android.os.SystemClock
import android.util.Log

import com.elvodex.tv.data.api.FullPlaylistResponse
import com.elvodex.tv.data.api.IptvApi
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import com.elvodex.tv.data.model.VodInfoEntity
import com.elvodex.tv.data.model.VodStreamEntity
import com.elvodex.tv.data.model.toEntity
import com.elvodex.tv.data.realtime.RealtimeClient
import com.elvodex.tv.data.realtime.RealtimeEvent

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Repository for Xtream Codes playlist data.
 *
 * Repository backed by a memory cache, the Room database and the Xtream API.
 * 
 * Data fetched from the network is stored in Room and in the memory cache,
 * and the matching cache timestamp is updated.
 */
class PlaylistRepository(
    internal val api: XtreamApi,
    private val iptvApi: IptvApi,
    private val playlistResolveApi: PlaylistResolveApi,
    internal val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    val cacheManager: CacheManager,
    private val realtimeClient: RealtimeClient,
    private val realtimeApi: RealtimeApi
) {
    /**
     * Holds the logging tag and the failure cap that the parallel series info batch checks before
     * each request.
     */
    companion object {
        private const val TAG = "PlaylistRepository"
        // Cap on the number of series info failures tolerated in one batch.
        private const val MAX_SERIES_INFO_FAILURES = 50
    }

    // Playlist id the realtime connection is currently opened for.
    @Volatile private var activeRealtimePlaylistId: String? = null
    // Time of the most recent realtime start, in milliseconds.
    @Volatile private var lastRealtimeStartMs: Long = 0L

    // Scope for realtime work; a SupervisorJob keeps one failing child from cancelling the others.
    private val realtimeScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.IO
    )

    // Flow exposures: the in-memory cache is emitted first, then the database is followed.
    @get:JvmName("liveCategoriesFlow")
    val liveCategories: Flow<List<LiveCategoryEntity>> = flow {
        // The memory cache is read once, when a collector starts this flow, so a later cache
        // change reaches collectors only through the database flows below.
        val memory = cacheManager.memoryCache.getLiveCategories()
        if (memory != null) emit(memory)
        // combine emits only after both DAO queries have emitted at least once, and then again
        // each time either of them emits, pairing the latest full list with the latest non-empty
        // list.
        combine(
            database.liveCategoryDao().getAllCategories(),
            database.liveCategoryDao().getNonEmptyCategories()
        ) { all, dbNonEmpty ->
            val filtered = LiveCategoriesMerger(this@PlaylistRepository)(all, dbNonEmpty)
            // Worked example: with 40 categories in all and 15 kept by the merger, 15 is below 20,
            // so all 40 are shown; with 25 kept, the filtered 25 are shown; with 0 kept, the empty
            // filtered list is shown, because the fallback needs a non-empty result.
            if (filtered.size < all.size * 0.5 && filtered.isNotEmpty()) all else filtered
        }.collect(LiveCategoriesCollector(this))
    }
    /**
     * Unlike the live flow, a single DAO query is followed here, and each of its emissions goes to
     * a collector object built with this repository and the outer FlowCollector.
     */
    @get:JvmName("vodCategoriesFlow")
    val vodCategories: Flow<List<VodCategoryEntity>> = flow {
        val memory = cacheManager.memoryCache.getVodCategories()
        if (memory != null) emit(memory)
        // collect suspends for as long as the DAO flow stays open, so this flow only completes if
        // the database flow does.
        database.vodCategoryDao().getAllCategories().collect(VodCategoriesCollector(this@PlaylistRepository, this))
    }
    /**
     * Same pattern as the VOD categories flow, for the series category table and its own collector
     * object.
     */
    @get:JvmName("seriesCategoriesFlow")
    val seriesCategories: Flow<List<SeriesCategoryEntity>> = flow {
        val memory = cacheManager.memoryCache.getSeriesCategories()
        if (memory != null) emit(memory)
        database.seriesCategoryDao().getAllCategories().collect(SeriesCategoriesCollector(this@PlaylistRepository, this))
    }
    /**
     * These getters return the same flow objects as the properties; because the flows are cold,
     * each collection still does its own memory read and opens its own DAO subscription.
     */
    fun getLiveCategories(): Flow<List<LiveCategoryEntity>> = liveCategories
    fun getVodCategories(): Flow<List<VodCategoryEntity>> = vodCategories
    fun getSeriesCategories(): Flow<List<SeriesCategoryEntity>> = seriesCategories
    /**
     * A new flow is built on each call, and categoryId picks the memory entry, the DAO query and
     * the collector's target alike.
     */
    fun getLiveStreamsByCategory(categoryId: String): Flow<List<LiveStreamEntity>> = flow {
        val memory = cacheManager.memoryCache.getLiveStreamsForCategory(categoryId)
        if (memory != null) emit(memory)
        database.liveStreamDao().getStreamsByCategory(categoryId)
            .collect(LiveStreamsByCategoryCollector(this@PlaylistRepository, categoryId, this))
    }
    /**
     * Mirrors getLiveStreamsByCategory for VOD streams: a memory hit is emitted first, then the
     * DAO query for the category is followed through its collector.
     */
    fun getVodStreamsByCategory(categoryId: String): Flow<List<VodStreamEntity>> = flow {
        val memory = cacheManager.memoryCache.getVodStreamsForCategory(categoryId)
        if (memory != null) emit(memory)
        database.vodStreamDao().getStreamsByCategory(categoryId)
            .collect(VodStreamsByCategoryCollector(this@PlaylistRepository, categoryId, this))
    }

    // ===== SERIES =====

    fun getSeriesByCategory(categoryId: String): Flow<List<SeriesStreamEntity>> = flow {
        // First, check memory cache
        val memoryCached = cacheManager.memoryCache.getSeriesStreamsForCategory(categoryId)
        // A memory hit is emitted at once, so a collector may get the same list twice: once from
        // memory and once from the first database emission.
        if (memoryCached != null) {
            emit(memoryCached)
        }

        // Then collect from Room database
        database.seriesStreamDao().getStreamsByCategory(categoryId).collect { entities ->
            if (entities.isNotEmpty()) {
                // Update memory cache
                SeriesByCategoryCollector(this@PlaylistRepository, categoryId, this).emit(entities)
            } else {
                // Database is empty: check if we need to refresh from API
                val shouldRefresh = cacheManager.shouldRefreshPlaylist()
                val hasCategoryData = entities.any { it.categoryId == categoryId }

                // When this branch is taken, refreshSeriesStreams runs inside the collect block,
                // so no further database emission is handled until the network call and the store
                // have finished.
                if (shouldRefresh || !hasCategoryData) {
                    Log.d(TAG, "Database empty or stale for category $categoryId - fetching from API")
                    // The refresh fetches every series stream, not only this category, and
                    // replaces the whole series table.
                    val result = refreshSeriesStreams()

                    if (result.isSuccess) {
                        // Re-collect from database after refresh
                        val freshEntities = database.seriesStreamDao().getStreamsByCategory(categoryId).first()
                        cacheManager.memoryCache.putSeriesStreamsForCategory(categoryId, freshEntities)
                        emit(freshEntities)
                    } else {
                        Log.e(TAG, "Failed to refresh series streams: ${result.exceptionOrNull()?.message}")
                        // On failure an empty list is emitted, so the collector gets a value for
                        // this database emission instead of waiting on it.
                        emit(emptyList())
                    }
                } else {
                    emit(emptyList())
                }
            }
        }
    }

    /**
     * Delegates to CacheManager, which decides staleness; this repository keeps no rule of its own
     * for it.
     */
    suspend fun shouldRefreshPlaylist(): Boolean {
        return cacheManager.shouldRefreshPlaylist()
    }
    /**
     * Replaces the whole live category table with the server's list and refills the memory entry,
     * leaving data in place when the server sends nothing.
     */
    suspend fun refreshLiveCategories(): Result<Unit> {
        return try {
            // firstOrNull reads the current credentials once; a null value or a flow that ends
            // without emitting both give the "No credentials" failure.
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))

            // The destructuring takes the credentials' first and second components as username and
            // password, in that order.
            val (username, password) = creds
            val response = api.getLiveCategories(username, password)
            // A non-2xx response fails with the HTTP message, and the database, the timestamp and
            // the memory cache stay as they were.
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to fetch live categories: ${response.message()}"))
            }

            val categories = response.body()
                ?: return Result.failure(Exception("Empty response"))

            // order takes the position in the server response, so the third category returned gets
            // order 2, keeping the provider's order for later sorting.
            val entities = categories.mapIndexed { index, category ->
                category.toEntity(order = index)
            }

            // An empty list counts as a failure, so the database, the timestamp and the memory
            // entry all keep their previous state.
            if (entities.isEmpty()) {
                // Guard: never wipe existing DB data with an empty API response
                Log.w(TAG, "refreshLiveCategories: received empty list, skipping replace to avoid wiping existing data")
                return Result.failure(Exception("Empty response"))
            }

            // replaceAllCategories swaps the whole table, unlike the VOD and series refreshes,
            // which only insert.
            database.liveCategoryDao().replaceAllCategories(entities)
            // The timestamp moves only after the database write returns; if the write throws, the
            // catch below reports failure and the old timestamp stays.
            cacheManager.cacheTimestampDataStore.updateLiveCategoriesTimestamp()

            // Update memory cache
            cacheManager.memoryCache.invalidateLiveCategories()
            // The entry is dropped and then filled again with the same list that was just written
            // to Room, so memory and database agree.
            cacheManager.memoryCache.putLiveCategories(entities)

            Log.d(TAG, "refreshLiveCategories: stored ${entities.size} categories")
            // Only the first ten categories are logged, whatever the list size.
            entities.take(10).forEachIndexed { i, cat ->
                Log.d(TAG, "refreshLiveCategories: [$i] order=${cat.order} name='${cat.categoryName}' id=${cat.categoryId}")
            }

            // Success means the table, the timestamp and the memory entry were all updated.
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Replaces every live stream with the server's list and rebuilds the per-category memory
     * entries from it.
     */
    suspend fun refreshLiveStreams(): Result<Unit> {
        return try {
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = credentials
            val response = api.getLiveStreams(username, password)
            if (response.isSuccessful) {
                val streams = response.body() ?: return Result.failure(Exception("Empty response"))
                val entities = streams.map { it.toEntity() }
                // An empty list is refused for the same reason as in refreshLiveCategories:
                // replacing with it would leave the table empty.
                if (entities.isEmpty()) {
                    Log.w("PlaylistRepository", "refreshLiveStreams: received empty list, skipping replace to avoid wiping existing data")
                    return Result.failure(Exception("Empty response"))
                }
                // The table is replaced as a whole, so streams missing from the new list disappear
                // from Room.
                database.liveStreamDao().replaceAllStreams(entities)
                cacheManager.getCacheTimestampDataStore().updateLiveStreamsTimestamp()
                // Every live stream entry is dropped before regrouping, so a category with no
                // stream in the new list keeps no stale entry in memory.
                cacheManager.getMemoryCache().invalidateAllLiveStreams()
                // groupBy buckets streams by category; for example, streams in categories A, A and
                // B give A two entries and B one, each stored as one memory entry.
                entities.groupBy { it.categoryId }.forEach { (catId, items) ->
                    cacheManager.getMemoryCache().putLiveStreamsForCategory(catId, items)
                }
                Log.d("PlaylistRepository", "refreshLiveStreams: stored ${entities.size} streams across ${entities.map { it.categoryId }.distinct().size} categories")
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to fetch live streams: ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs the slow path that refreshes every section one endpoint at a time through
     * refreshAllSectionsAndInfo, with all errors returned as a failure.
     */
    suspend fun refreshAllPlaylists(): Result<Unit> {
        return try {
            // The attempt is marked before credentials are read, so even a "No credentials"
            // failure counts as an attempt.
            cacheManager.markPlaylistRefreshAttempt()
            // coroutineScope waits for every child coroutine the helper starts in this scope; a
            // failing child cancels the others and its exception is rethrown into the catch below.
            coroutineScope<Result<Unit>> {
                // The credentials are only checked for presence here; the helper receives the
                // repository and the scope, not these values.
                val credentials = credentialsDataStore.getCredentials().firstOrNull()
                    ?: return@coroutineScope Result.failure(Exception("No credentials"))

                // Every section, then VOD and series info, and the global timestamps after all.
                refreshAllSectionsAndInfo(this@PlaylistRepository, this)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fast path: attempts a single-request full playlist snapshot via the Realtime API.
     * Missing credentials or an unresolvable playlist ID return a failure; any other error
     * falls back to the standard [refreshAllPlaylists] approach.
     */
    suspend fun refreshAllPlaylistsFast(): Result<Unit> {
        return try {
            // The credentials are destructured in one step, with a missing value ending the call
            // before any network request.
            val (username, password) = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))

            // resolvePlaylistId catches its own exceptions and returns null, so a resolve error
            // ends here as a failure and the standard refresh is not tried.
            val normalizedPlaylistId = resolvePlaylistId(username, password)
                ?: return Result.failure(Exception("Could not resolve playlist ID"))

            // From this call on, any exception reaches the catch below, which runs
            // refreshAllPlaylists instead.
            val response = realtimeApi.getFullPlaylist(normalizedPlaylistId, username, password)
            // The snapshot is written to Room and memory before the cursor is saved, so the cursor
            // is only stored after its data has landed.
            processFullPlaylistSnapshot(response)

            // Save initial cursor for future realtime incremental updates
            response.cursor?.let { cursor ->
                realtimeClient.updateCursor(cursor)
            }

            // Start realtime updates for the current user
            startRealtimeForCurrentUserAsync()

            // The snapshot holds only the live sections, so only their timestamps move.
            cacheManager.cacheTimestampDataStore.updateLiveCategoriesTimestamp()
            // Live category and live stream timestamps both move, while the VOD and series
            // timestamps are left as they were.
            cacheManager.cacheTimestampDataStore.updateLiveStreamsTimestamp()
            Result.success(Unit)
        } catch (e: Exception) {
            // The fallback returns whatever refreshAllPlaylists returns, and that method catches
            // its own exceptions.
            Log.w("PlaylistRepository", "Fast refresh failed, falling back to standard refresh", e)
            refreshAllPlaylists()
        }
    }

    /**
     * Process a successful full playlist snapshot response.
     * Inserts all categories, streams, and EPG entries to the database,
     * then populates memory cache.
     */
    private suspend fun processFullPlaylistSnapshot(response: FullPlaylistResponse) {
        // Convert DTOs to entities
        val categories = response.categories.mapIndexed { index, dto ->
            LiveCategoryEntity(
                categoryId = dto.id,
                categoryName = dto.name,
                parentId = dto.parent_id,
                order = index
            )
        }

        // Fields that the snapshot DTO lacks get fixed values: no archive (tvArchive and its
        // duration are 0) and null custom sid and direct source.
        val streams = response.streams.map { dto ->
            LiveStreamEntity(
                streamId = dto.id,
                num = dto.num,
                name = dto.name,
                streamType = dto.stream_type,
                streamIcon = dto.stream_icon,
                epgChannelId = dto.epg_channel_id,
                added = "",
                categoryId = dto.category_id,
                customSid = null,
                tvArchive = 0,
                directSource = null,
                tvArchiveDuration = 0
            )
        }

        // Each program becomes one EPG row whose id joins the channel id and the start time; for
        // channel "c1" and start 1000 the id is "c1_1000", so two programs of one channel with the
        // same start share an id.
        val epgEntries = response.epg.flatMap { epgDto ->
            epgDto.programs.map { program ->
                EpgEntryEntity(
                    id = "${epgDto.channel_id}_${program.start}",
                    channelId = epgDto.channel_id,
                    title = program.title,
                    lang = "en",
                    start = program.start.toString(),
                    end = program.stop.toString(),
                    description = program.description,
                    epgId = epgDto.channel_id,
                    startTimestamp = program.start,
                    stopTimestamp = program.stop
                )
            }
        }

        // Store in database
        database.liveCategoryDao().insertCategories(categories)
        // Categories are inserted before streams, then EPG entries; nothing is deleted first, so
        // rows not in the snapshot stay in the tables.
        database.liveStreamDao().insertStreams(streams)
        database.epgEntryDao().insertEpgEntries(epgEntries)

        // Populate memory cache
        cacheManager.getMemoryCache().putLiveCategories(categories)
        // Streams are filtered once per category, so 3 categories and 300 streams cost 900
        // comparisons; streams whose category is not in the snapshot get no memory entry.
        categories.forEach { category ->
            val categoryStreams = streams.filter { it.categoryId == category.categoryId }
            cacheManager.getMemoryCache().putLiveStreamsForCategory(category.categoryId, categoryStreams)
        }
    }

    /**
     * Resolve playlist ID from the backend
     */
    private suspend fun resolvePlaylistId(username: String, password: String): String? {
        // The resolved id is turned into a string with toString(); a null id or any thrown
        // exception both give null.
        return try {
            val response = playlistResolveApi.resolvePlaylist(username, password)
            response.playlist_id?.toString()
        } catch (e: Exception) {
            android.util.Log.w("PlaylistRepository", "Failed to resolve playlist ID", e)
            null
        }
    }

    // ========================================================================
    // VOD Categories
    // ========================================================================

    suspend fun refreshVodCategories(): Result<Unit> {
        // Timing starts before the credentials read, so the logged duration includes it and the
        // network call.
        val startTime = System.currentTimeMillis()
        return try {
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = creds

            val response = api.getVodCategories(username, password)
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to fetch VOD categories: ${response.message()}"))
            }

            val categories = response.body() ?: return Result.failure(Exception("Empty response"))

            // No order index is set here, unlike the live categories, which take their position in
            // the response.
            val entities = categories.map { it.toEntity() }
            // insertCategories adds or updates rows without clearing the table; an empty list
            // inserts nothing but still moves the timestamp and caches the empty list.
            database.vodCategoryDao().insertCategories(entities)

            // Update cache timestamp
            cacheManager.getCacheTimestampDataStore().updateVodCategoriesTimestamp()

            // Populate memory cache
            cacheManager.getMemoryCache().putVodCategories(entities)

            val duration = System.currentTimeMillis() - startTime
            android.util.Log.d("PlaylistRepository", "refreshVodCategories: stored ${entities.size} categories in ${duration}ms")

            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.w("PlaylistRepository", "refreshVodCategories error", e)
            Result.failure(e)
        }
    }

    // Refreshes cached VOD streams from the server, prunes stale entries, stores the new ones
    // and updates the cache timestamp.
    suspend fun refreshVodStreams(): Result<Unit> {
        // Unlike refreshVodCategories, the start time is taken inside the try block, after the
        // method is entered.
        return try {
            val startTime = System.currentTimeMillis()

            val credentials = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = credentials

            val response = api.getVodStreams(username, password)

            if (response.isSuccessful) {
                val streams = response.body() ?: return Result.failure(Exception("Empty response"))

                val streamEntities = streams.map { it.toEntity() }

                // An empty list is refused, since the pruning below would otherwise delete every
                // stored VOD stream.
                if (streamEntities.isEmpty()) {
                    Log.w(TAG, "refreshVodStreams: empty list returned, keeping existing to avoid wipe")
                    return Result.failure(Exception("Empty response"))
                }

                // Detect removed streams before the DB update so we can evict in-memory cache
                val existingStreams = database.vodStreamDao().getAllStreamsOnce()
                // Worked example: stored ids {1, 2, 3} and new ids {2, 3, 4} give removed = {1};
                // the set makes each membership check constant time.
                val newStreamIds = streamEntities.map { it.streamId }.toSet()
                val removedStreams = existingStreams.filter { it.streamId !in newStreamIds }

                // This block only runs when at least one stored stream is missing from the new
                // list; it then deletes every vod_info row whose stream id is absent from the new
                // list.
                if (removedStreams.isNotEmpty()) {
                    val removedIds = removedStreams.map { it.streamId }
                    // Clean vod_info rows for removed movies
                    database.vodInfoDao().deleteInfoNotIn(newStreamIds.toList())
                    // Invalidate in-memory caches for affected categories and movie detail
                    removedStreams.forEach { stream ->
                        cacheManager.memoryCache.invalidateVodStreamsForCategory(stream.categoryId)
                        // Each removed stream drops its category's memory entry and its detail
                        // entry, so later reads go back to Room.
                        cacheManager.memoryCache.invalidateVodInfo(stream.streamId)
                    }
                    Log.d(TAG, "refreshVodStreams: pruned ${removedIds.size} stale VOD streams")
                }

                // Prune DB: remove stale rows, then insert fresh data
                database.vodStreamDao().deleteStreamsNotIn(newStreamIds.toList())
                // Insertion follows the deletion, so the table ends up holding exactly the new
                // list.
                database.vodStreamDao().insertStreams(streamEntities)

                // The timestamp moves only after both the delete and the insert have returned.
                cacheManager.cacheTimestampDataStore.updateVodStreamsTimestamp()

                // Every category in the new list gets its memory entry overwritten; categories
                // emptied by the refresh were invalidated above rather than overwritten.
                streamEntities.groupBy { it.categoryId }.forEach { (categoryId, streams) ->
                    cacheManager.memoryCache.putVodStreamsForCategory(categoryId, streams)
                }

                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "refreshVodStreams: stored ${streamEntities.size} streams across ${streamEntities.map { it.categoryId }.distinct().size} categories in ${duration}ms")
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to fetch VOD streams: ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Refresh a single VOD item: VOD list entry and getVodInfo, then update DB and info cache.
     * When the stream is missing from the provider's list, deletes local entries that are
     * no longer present in that list.
     */
    suspend fun refreshSingleVodItem(streamId: String): Result<Unit> {
        // Credentials are destructured at once; without them the call ends before any request.
        return try {
            val (username, password) = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val listResponse = api.getVodStreams(username, password)
            // When the list request fails or has no body, the list step is skipped and the method
            // goes on to the info step, still able to return success.
            if (listResponse.isSuccessful && listResponse.body() != null) {
                val streams = listResponse.body()!!
                // Skip the update when the server returns an empty list.
                if (streams.isEmpty()) {
                    Log.w(TAG, "refreshSingleVodItem: empty stream list, skipping update")
                    // An empty server list returns success straight away, skipping the info step
                    // too.
                    return Result.success(Unit)
                }
                // Matching compares stream ids as strings against the one asked for.
                val match = streams.find { it.streamId == streamId }
                val entity = match?.toEntity()
                if (entity != null) {
                    // Only this row is written; dropping its category's memory entry makes the
                    // next read load the category from Room.
                    database.vodStreamDao().insertStream(entity)
                    cacheManager.getMemoryCache().invalidateVodStreamsForCategory(entity.categoryId)
                    Log.d(TAG, "refreshSingleVodItem: updated streamId=$streamId")
                } else {
                    // Removal only happens when the item exists locally, and then every local
                    // stream and info row absent from the server list is deleted, not just this
                    // one.
                    val existing = database.vodStreamDao().getStreamById(streamId)
                    if (existing != null) {
                        // Stream no longer in the server list: remove local entries missing from it.
                        val currentStreamIds = streams.map { it.streamId }.toSet()
                        if (currentStreamIds.isNotEmpty()) {
                            database.vodInfoDao().deleteInfoNotIn(currentStreamIds.toList())
                            database.vodStreamDao().deleteStreamsNotIn(currentStreamIds.toList())
                        }
                        cacheManager.getMemoryCache().invalidateVodStreamsForCategory(existing.categoryId)
                        cacheManager.getMemoryCache().invalidateVodInfo(streamId)
                        Log.d(TAG, "refreshSingleVodItem: removed deleted streamId=$streamId")
                    }
                }
            }
            // Fetch VOD info only when none is stored locally.
            val existingInfo = database.vodInfoDao().getInfo(streamId)
            // Info is fetched only when none is stored, so existing info is never refreshed by
            // this method.
            if (existingInfo == null) {
                val infoResponse = api.getVodInfo(username, password, vodId = streamId)
                if (infoResponse.isSuccessful && infoResponse.body() != null) {
                    // The stream row is read after the list step, so a row inserted above is
                    // passed to toEntity; it is null when the item is unknown locally.
                    val stream = database.vodStreamDao().getStreamById(streamId)
                    val entity = infoResponse.body()!!.toEntity(streamId, stream)
                    database.vodInfoDao().insertInfo(entity)
                    cacheManager.getMemoryCache().putVodInfo(streamId, entity)
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "refreshSingleVodItem error for streamId=$streamId", e)
            Result.failure(e)
        }
    }

    /**
     * Refresh VOD info by fetching from the API with concurrency control.
     * Only fetches info for streams that don't already have it in the Room database.
     */
    suspend fun refreshVodInfo(concurrency: Int = 4): Result<Unit> {
        // Fetches detail info only for stored VOD streams that lack it, with at most concurrency
        // requests at once, then stores all results in one batch.
        val startTime = System.currentTimeMillis()
        return try {
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))

            val (username, password) = creds
            val streams = database.vodStreamDao().getAllStreamsOnce()
            // With no stored streams there is nothing to fetch, so the timestamp moves and the
            // call succeeds.
            if (streams.isEmpty()) {
                cacheManager.cacheTimestampDataStore.updateVodInfoTimestamp()
                return Result.success(Unit)
            }

            // Only fetch info for streams that don't already have it in Room
            val existingInfoIds = database.vodInfoDao().getAllStreamIds().toSet()
            // Worked example: 100 stored streams, 60 of which already have info, leave 40 to
            // fetch.
            val streamsNeedingInfo = streams.filter { it.streamId !in existingInfoIds }

            if (streamsNeedingInfo.isEmpty()) {
                Log.d(TAG, "refreshVodInfo: all ${streams.size} streams already have info, skipping fetch")
                cacheManager.cacheTimestampDataStore.updateVodInfoTimestamp()
            } else {
                Log.d(TAG, "refreshVodInfo: fetching info for ${streamsNeedingInfo.size} missing streams out of ${streams.size} total")
                // kotlinx Semaphore needs at least one permit, so a concurrency of 0 throws here
                // and the catch turns it into a failure.
                val semaphore = Semaphore(concurrency)
                // A synchronized list is used because the fetch coroutines add to it in parallel.
                val results = Collections.synchronizedList(mutableListOf<VodInfoEntity>())
                // IntRef wraps a plain Int in a mutable box, so the helper can raise the counts
                // and this method can read them afterwards through element.
                val successCount = Ref.IntRef()
                val failureCount = Ref.IntRef()

                // coroutineScope returns only after every fetch started by fetchVodInfos has
                // finished, so the batch insert below sees all results.
                coroutineScope {
                    fetchVodInfos(
                        streamsNeedingInfo, semaphore, this@PlaylistRepository, username, password,
                        failureCount, results, successCount
                    )
                }

                // Batch insert all collected results
                if (results.isNotEmpty()) {
                    // The timestamp moves only when something was stored; if every fetch fails, it
                    // keeps its old value.
                    database.vodInfoDao().insertInfoBatch(results)
                    cacheManager.cacheTimestampDataStore.updateVodInfoTimestamp()
                }

                val duration = System.currentTimeMillis() - startTime
                Log.d(TAG, "refreshVodInfo: stored ${results.size} info entries (success=${successCount.element}, failures=${failureCount.element}) in ${duration}ms")
            }
            // Success is returned even when some fetches failed; those counts only appear in the
            // log.
            Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "refreshVodInfo error", e)
            Result.failure(e)
        }
    }

    /**
     * Fetches series categories and inserts them without pruning, with each outcome logged at two
     * levels.
     */
    suspend fun refreshSeriesCategories(): Result<Unit> {
        val startTime = System.currentTimeMillis()
        return try {
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
            if (credentials == null) {
                return Result.failure(Exception("No credentials"))
            }
            val (username, password) = credentials
            
            val response = api.getSeriesCategories(username, password)
            // Status is logged at debug and info level, so it can be seen at either log level.
            Log.d("PlaylistRepository", "refreshSeriesCategories: status=${response.code()} message=${response.message()}")
            Log.i("PlaylistRepository", "SERIES_API categories status=${response.code()} msg=${response.message()} success=${response.isSuccessful}")
            
            if (response.isSuccessful) {
                val categories = response.body()
                if (categories != null) {
                    // There is no empty-list guard: an empty body list inserts nothing, but the
                    // timestamp still moves and the memory entry gets the empty list.
                    val seriesCategoryEntities = categories.map { it.toEntity() }
                    
                    // Store in Room database
                    database.seriesCategoryDao().insertCategories(seriesCategoryEntities)
                    
                    // Update cache timestamp
                    cacheManager.cacheTimestampDataStore.updateSeriesCategoriesTimestamp()
                    
                    // Update memory cache
                    cacheManager.memoryCache.putSeriesCategories(seriesCategoryEntities)
                    
                    val duration = System.currentTimeMillis() - startTime
                    Log.d("PlaylistRepository", "refreshSeriesCategories: stored ${seriesCategoryEntities.size} categories in ${duration}ms")
                    Log.i("PlaylistRepository", "SERIES_API categories stored=${seriesCategoryEntities.size} duration=${duration}ms")
                    Result.success(Unit)
                } else {
                    Log.w("PlaylistRepository", "refreshSeriesCategories: empty body")
                    Log.i("PlaylistRepository", "SERIES_API categories empty-body")
                    Result.failure(Exception("Empty response"))
                }
            } else {
                Log.w("PlaylistRepository", "refreshSeriesCategories: failed code=${response.code()} message=${response.message()}")
                Log.i("PlaylistRepository", "SERIES_API categories failed code=${response.code()} msg=${response.message()}")
                Result.failure(Exception("Failed to fetch series categories: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.w("PlaylistRepository", "refreshSeriesCategories error", e)
            Log.i("PlaylistRepository", "SERIES_API categories exception=${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Fetch series details for series whose info is missing or outdated.
     * For each such series, fetches episodes and seasons from the API.
     * @param concurrency number of parallel requests
     */
    suspend fun refreshSeriesInfo(concurrency: Int = 4): Result<Unit> {
        // Credentials are read once and shared by every request in the batch.
        return try {
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = creds

            // With no series stored there is nothing to look up, so the timestamp moves and the
            // call succeeds.
            val seriesList = database.seriesStreamDao().getAllStreamsOnce()
            if (seriesList.isEmpty()) {
                cacheManager.getCacheTimestampDataStore().updateSeriesInfoTimestamp()
                return Result.success(Unit)
            }

            // Build map of existing series info
            val existingInfoMap = database.seriesInfoDao().getAllInfo().associateBy { it.seriesId }

            // Filter series that need update
            val seriesToFetch = seriesList.filter { series ->
                val existing = existingInfoMap[series.seriesId]
                // A series is skipped only when its lastModified is non-blank and equals the
                // stored info's value; for example, "5" against "5" is skipped, "5" against "4" or
                // against no info is fetched, and a blank value is always fetched.
                !(!series.lastModified.isNullOrBlank() && series.lastModified == existing?.lastModified)
            }

            // When every series is up to date, the timestamp moves without any request.
            if (seriesToFetch.isEmpty()) {
                cacheManager.getCacheTimestampDataStore().updateSeriesInfoTimestamp()
                return Result.success(Unit)
            }

            // The semaphore caps how many getSeriesInfo requests are in flight at once.
            val seriesSemaphore = Semaphore(concurrency)
            val seriesInfoEntities = Collections.synchronizedList(mutableListOf<SeriesInfoEntity>())
            val episodeEntities = Collections.synchronizedList(mutableListOf<SeriesEpisodeEntity>())
            // The failure count is shared by all parallel tasks, so it uses an atomic integer.
            val failureCount = AtomicInteger(0)

            android.util.Log.d("PlaylistRepository", "refreshSeriesInfo: totalSeries=${seriesList.size} toFetch=${seriesToFetch.size}")
            android.util.Log.i("PlaylistRepository", "SERIES_API info totalSeries=${seriesList.size} toFetch=${seriesToFetch.size}")

            // Info and episodes of each series; the episodes are stored per series as they come.
            refreshSeriesInfo(
                seriesToFetch, seriesSemaphore, failureCount, username, password,
                seriesInfoEntities, episodeEntities
            )

            // Store series info
            if (seriesInfoEntities.isNotEmpty()) {
                // Info rows are stored in one batch after all tasks finish, while episodes were
                // already stored series by series inside the tasks.
                database.seriesInfoDao().insertInfoBatch(seriesInfoEntities)
                // Each stored info also goes into the memory cache under its series id.
                seriesInfoEntities.forEach { info ->
                    cacheManager.getMemoryCache().putSeriesInfo(info.seriesId, info)
                }
            }

            // Timestamps update after store
            cacheManager.getCacheTimestampDataStore().updateSeriesInfoTimestamp()

            // Episode counts are taken from the shared list that every successful task added to.
            android.util.Log.d("PlaylistRepository", "refreshSeriesInfo: stored info=${seriesInfoEntities.size} episodes=${episodeEntities.size}")
            android.util.Log.i("PlaylistRepository", "SERIES_API info stored infoCount=${seriesInfoEntities.size} episodeCount=${episodeEntities.size}")
            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.w("PlaylistRepository", "refreshSeriesInfo error", e)
            android.util.Log.i("PlaylistRepository", "SERIES_API info exception=${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Private overload of refreshSeriesInfo, chosen by its parameter list; it runs one task per
     * series and fills the two shared lists passed in.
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
        // One async task is created per series up front, on Dispatchers.IO; the semaphore, not the
        // task count, limits parallel requests. An exception in any task cancels the others, and
        // the public method's catch then returns failure without storing the info collected so
        // far.
        seriesToFetch.map { seriesStream ->
            async(Dispatchers.IO) {
                semaphore.withPermit {
                    // Once 50 failures are counted, later tasks skip the request but still take
                    // and release a permit; tasks already past the check still finish, so the
                    // count can go above 50.
                    val sId = seriesStream.seriesId
                    // Stop issuing requests once too many have failed
                    if (failureCount.get() < MAX_SERIES_INFO_FAILURES) {
                        // The request runs while holding a permit, so at most concurrency requests
                        // are in flight.
                        val response = api.getSeriesInfo(username, password, seriesId = sId)
                        if (response.isSuccessful) {
                            val infoResp = response.body()
                            if (infoResp != null) {
                                // Info goes into the shared list and is stored later by the
                                // caller.
                                infoEntities.add(infoResp.info.toEntity(seriesStream))
                                // The episode map's lists are flattened into one list; for
                                // example, lists of 10 and 8 episodes give 18 rows, each tied to
                                // this series id.
                                val episodes = infoResp.episodes.values.flatten().map { 
                                    it.toEntity(sId) 
                                }
                                // The series' episodes are deleted and then inserted, so episodes
                                // dropped by the server are gone from Room.
                                database.seriesEpisodeDao().let { dao ->
                                    dao.deleteEpisodesForSeries(sId)
                                    dao.insertEpisodes(episodes)
                                }
                                // The memory entry takes the same list that was just written to
                                // Room.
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
                            // A 404 removes the series' episodes, info and stream rows and their
                            // memory entries, and also counts toward the failure cap.
                            database.seriesInfoDao().deleteInfoByIds(listOf(sId))
                            database.seriesStreamDao().deleteStreamsByIds(listOf(sId))
                            cacheManager.memoryCache.invalidateSeriesEpisodes(sId)
                            cacheManager.memoryCache.invalidateSeriesInfo(sId)
                            cacheManager.memoryCache.invalidateSeriesStreamsForCategory(seriesStream.categoryId)
                            val failCount = failureCount.incrementAndGet()
                            Log.w(TAG, "refreshSeriesInfo: removed stale seriesId=$sId after 404 (failures=$failCount)")
                        } else {
                            // Other non-success codes only count and log; local data for the
                            // series is kept.
                            val failCount = failureCount.incrementAndGet()
                            Log.w(TAG, "refreshSeriesInfo: failed for seriesId=$sId code=${response.code()} message=${response.message()}")
                            Log.i(TAG, "SERIES_API info failed seriesId=$sId code=${response.code()} msg=${response.message()} (failures=$failCount)")
                        }
                    }
                }
            }
        }.awaitAll()
    }

    /**
     * Replaces the series list with the server's, pruning removed series with their info and
     * episodes, then fills memory and derives categories if none exist.
     */
    suspend fun refreshSeriesStreams(): Result<Unit> {
        val startTime = System.currentTimeMillis()
        // The try block returns explicitly on every path, so the function's result comes from
        // these return statements.
        try {
            val credentials = credentialsDataStore.getCredentials().firstOrNull()
            if (credentials == null) {
                return Result.failure(Exception("No credentials"))
            }
            val (username, password) = credentials
            val response = api.getSeries(username = username, password = password)
            Log.d(TAG, "refreshSeriesStreams: status=${response.code()} message=${response.message()}")
            Log.i(TAG, "SERIES_API streams status=${response.code()} msg=${response.message()} success=${response.isSuccessful}")

            if (!response.isSuccessful) {
                Log.w(TAG, "refreshSeriesStreams: failed code=${response.code()} message=${response.message()}")
                Log.i(TAG, "SERIES_API streams failed code=${response.code()} msg=${response.message()}")
                return Result.failure(Exception("Failed to fetch series streams: ${response.message()}"))
            }

            val streamDtos = response.body()
            if (streamDtos == null) {
                Log.w(TAG, "refreshSeriesStreams: empty body")
                Log.i(TAG, "SERIES_API streams empty-body")
                return Result.failure(Exception("Empty response"))
            }
            // Each DTO becomes one entity, keyed by its series id.
            val entities = streamDtos.map { it.toEntity() }

            // An empty list is refused, since the pruning below would otherwise delete every
            // stored series.
            if (entities.isEmpty()) {
                Log.w(TAG, "refreshSeriesStreams: empty list returned, keeping existing to avoid wipe")
                return Result.failure(Exception("Empty response"))
            }

            val dao = database.seriesStreamDao()
            val previousStreams = dao.getAllStreamsOnce()
            val incomingSeriesIds = entities.map { it.seriesId }.toSet()
            // Worked example: stored series {a, b} and incoming {b, c} give removed = {a}, whose
            // episodes, info and stream row are all deleted.
            val removedStreams = previousStreams.filter { it.seriesId !in incomingSeriesIds }

            if (removedStreams.isNotEmpty()) {
                val removedIds = removedStreams.map { it.seriesId }
                // The list overload deletes the episodes of every removed series at once.
                database.seriesEpisodeDao().deleteEpisodesForSeries(removedIds)
                database.seriesInfoDao().deleteInfoByIds(removedIds)
                database.seriesStreamDao().deleteStreamsByIds(removedIds)
                removedStreams.forEach { stream ->
                    cacheManager.getMemoryCache().invalidateSeriesStreamsForCategory(stream.categoryId)
                    cacheManager.getMemoryCache().invalidateSeriesEpisodes(stream.seriesId)
                    cacheManager.getMemoryCache().invalidateSeriesInfo(stream.seriesId)
                }
                // Only the count of pruned series is logged, not their ids.
                Log.i(TAG, "refreshSeriesStreams: pruned stale seriesIds=${removedIds.size}")
            }

            // Delete obsolete series streams not in the incoming list to avoid stale rows
            database.seriesStreamDao().deleteStreamsNotIn(incomingSeriesIds.toList())

            // Insertion comes after the deletions, so the table ends up matching the incoming
            // list.
            database.seriesStreamDao().insertStreams(entities)
            // Update timestamp after successful refresh
            cacheManager.getCacheTimestampDataStore().updateSeriesStreamsTimestamp()

            // Pre-populate per-category in-memory cache
            val grouped = entities.groupBy { it.categoryId }
            // Each category in the incoming list gets a fresh memory entry; categories of removed
            // series were invalidated above.
            grouped.forEach { (catId, list) ->
                cacheManager.getMemoryCache().putSeriesStreamsForCategory(catId, list)
            }

            // Ensure categories exist for the categoryIds returned by the API
            ensureSeriesCategoriesExist(entities)

            // The duration covers the whole refresh, including the category fallback.
            val duration = System.currentTimeMillis() - startTime
            Log.d(TAG, "refreshSeriesStreams: stored ${entities.size} streams across ${entities.map { it.categoryId }.distinct().size} categories in ${duration}ms")
            Log.i(TAG, "SERIES_API streams stored=${entities.size} categories=${entities.map { it.categoryId }.distinct().size} duration=${duration}ms")
            return Result.success(Unit)
        } catch (e: Exception) {
            Log.w(TAG, "refreshSeriesStreams error", e)
            Log.i(TAG, "SERIES_API streams exception=${e.message}")
            return Result.failure(e)
        }
    }

    /**
     * Reads Room directly, without the memory cache.
     */
    suspend fun getStreamById(streamId: String): LiveStreamEntity? {
        return database.liveStreamDao().getStreamById(streamId)
    }

    suspend fun getLiveStreamsCount(): Int = database.liveStreamDao().getStreamsCount()
    suspend fun getLiveCategoriesCount(): Int = database.liveCategoryDao().getCategoriesCount()

    /**
     * The live stream count is derived from the full stream list the DAO query emits, through
     * LiveStreamsCountFlow.
     */
    fun observeLiveStreamsCount(): Flow<Int> =
        LiveStreamsCountFlow(database.liveStreamDao().getAllStreams())

    fun observeLiveCategoriesCount(): Flow<Int> =
        LiveCategoriesCountFlow(database.liveCategoryDao().getAllCategories())

    suspend fun getVodById(vodId: String): VodStreamEntity? {
        return database.vodStreamDao().getStreamById(vodId)
    }

    suspend fun getSeriesById(seriesId: String): SeriesStreamEntity? {
        return database.seriesStreamDao().getSeriesById(seriesId)
    }

    /**
     * Returns true only when both tables hold at least one row.
     */
    suspend fun hasVodData(): Boolean {
        // Both counts are always queried before combining them
        val categories = database.vodCategoryDao().getCategoriesCount()
        val streams = database.vodStreamDao().getStreamsCount()
        return categories > 0 && streams > 0
    }

    /**
     * Same rule as hasVodData, applied to the series tables.
     */
    suspend fun hasSeriesData(): Boolean {
        val categories = database.seriesCategoryDao().getCategoriesCount()
        val streams = database.seriesStreamDao().getStreamsCount()
        return categories > 0 && streams > 0
    }

    /**
     * The memory cache is checked first; only a non-null database result is put into it, so a
     * missing id is looked up in Room on every call.
     */
    suspend fun getVodInfo(streamId: String): VodInfoEntity? {
        // Check memory cache first
        cacheManager.memoryCache.getVodInfo(streamId)?.let { return it }

        // Fall back to database
        val info = database.vodInfoDao().getInfo(streamId)
        if (info != null) {
            cacheManager.memoryCache.putVodInfo(streamId, info)
        }
        return info
    }

    /**
     * Same lookup order as getVodInfo: memory first, then Room, caching only a found row.
     */
    suspend fun getSeriesInfo(seriesId: String): SeriesInfoEntity? {
        cacheManager.memoryCache.getSeriesInfo(seriesId)?.let { return it }
        val info = database.seriesInfoDao().getInfo(seriesId)
        if (info != null) {
            cacheManager.memoryCache.putSeriesInfo(seriesId, info)
        }
        return info
    }

    /**
     * Unlike the info getters, the database result is put into the memory cache even when it is an
     * empty list.
     */
    suspend fun getSeriesEpisodes(seriesId: String): List<SeriesEpisodeEntity> {
        cacheManager.memoryCache.getSeriesEpisodes(seriesId)?.let { return it }
        val episodes = database.seriesEpisodeDao().getEpisodesForSeries(seriesId)
        cacheManager.memoryCache.putSeriesEpisodes(seriesId, episodes)
        return episodes
    }

    /**
     * When no series categories are stored yet, derives them from the given streams,
     * grouped by category id and named after the first stream's genre (or
     * "Series <id>" when that is blank), then stores and caches them.
     */
    private suspend fun ensureSeriesCategoriesExist(streams: List<SeriesStreamEntity>) {
        // With no streams there is nothing to derive categories from.
        if (streams.isEmpty()) return
        val existing = database.seriesCategoryDao().getCategoriesCount()
        // Any stored category, even one, stops the derivation, so it only fills an empty table.
        if (existing > 0) return

        // One category is made per distinct category id; for example, streams in categories 7, 7
        // and 9 give two categories.
        val categories = streams.groupBy { it.categoryId }.map { (categoryId, list) ->
            val candidate = list.firstOrNull()?.genre?.takeIf { !it.isBlank() }
            SeriesCategoryEntity(
                categoryId = categoryId,
                categoryName = candidate ?: "Series $categoryId",
                parentId = 0
            )
        }
        if (categories.isEmpty()) return

        // The derived categories are written to Room and to the memory cache, without a category
        // timestamp update.
        database.seriesCategoryDao().insertCategories(categories)
        cacheManager.memoryCache.putSeriesCategories(categories)
        Log.i(TAG, "SERIES_API categories fallback derived=${categories.size} from streams")
    }

    /**
     * Deletes every table this repository writes, one DAO call at a time, then clears the memory
     * cache last.
     */
    suspend fun clearAllData() {
        // Clear all database tables
        database.liveCategoryDao().deleteAllCategories()
        database.liveStreamDao().deleteAllStreams()
        database.vodCategoryDao().deleteAllCategories()
        database.vodStreamDao().deleteAllStreams()
        database.seriesCategoryDao().deleteAllCategories()
        database.seriesStreamDao().deleteAllStreams()
        database.vodInfoDao().clearAll()
        database.seriesInfoDao().clearAll()
        database.seriesEpisodeDao().clearAll()
        database.epgEntryDao().deleteAllEntries()
        
        // Clear memory cache
        cacheManager.getMemoryCache().clearAll()
    }

    // Realtime
    val realtimeEvents: SharedFlow<RealtimeEvent> = realtimeClient.events

    /**
     * The client is started first, then the playlist id and the start time are recorded for the
     * dedupe check in startRealtimeForCurrentUser; elapsedRealtime counts from boot, including
     * sleep, so wall clock changes do not affect the gap.
     */
    fun startRealtime(playlistId: String, cursor: Double? = null, username: String? = null, password: String? = null) {
        realtimeClient.start(playlistId, cursor, username, password)
        activeRealtimePlaylistId = playlistId
        lastRealtimeStartMs = SystemClock.elapsedRealtime()
    }

    /**
     * The playlist id is cleared but the start time kept; since the dedupe check needs a matching
     * id, a start after a stop is never skipped.
     */
    fun stopRealtime() {
        realtimeClient.stop()
        activeRealtimePlaylistId = null
    }

    /**
     * Passes straight to the realtime client's single poll.
     */
    fun pollRealtimeOnce() {
        realtimeClient.pollOnce()
    }

    /**
     * Convenience: check for stored credentials and start realtime using the resolved playlist id.
     * Returns true if realtime was started.
     */
    suspend fun startRealtimeForCurrentUser(): Boolean {
        // Without credentials there is nothing to resolve, so no request is sent and the result is
        // false.
        val creds = credentialsDataStore.getCredentials().firstOrNull()
        if (creds == null) return false
        val (username, password) = creds
        try {
            val resp = playlistResolveApi.resolvePlaylist(username, password)
            // A missing playlist id gives null, which leads to the warning and a false result.
            val pid = resp.playlist_id?.toString()
            android.util.Log.d("PlaylistRepository", "startRealtimeForCurrentUser: resolved playlistId=$pid for user=$username")
            if (pid != null) {
                // Dedupe: avoid starting multiple concurrent realtime clients for the same playlist
                val now = SystemClock.elapsedRealtime()
                // Worked example: a start for the same id at 10,000 ms and a new call at 13,000 ms
                // give a gap of 3,000, below 5,000, so it is skipped; at 16,000 ms realtime starts
                // again.
                val recentlyStarted = (activeRealtimePlaylistId == pid && (now - lastRealtimeStartMs) < 5000L)
                if (recentlyStarted) {
                    Log.d("PlaylistRepository", "startRealtimeForCurrentUser: skip duplicate start within 5s for playlistId=$pid")
                    // A skipped duplicate still returns true, since realtime is already running
                    // for this playlist.
                    return true
                }
                // The cursor is passed as null, so the client's own stored cursor state decides
                // where updates resume.
                startRealtime(pid, cursor = null, username = username, password = password)
                android.util.Log.d("PlaylistRepository", "startRealtimeForCurrentUser: started realtime for playlistId=$pid")
                return true
            }
            android.util.Log.w("PlaylistRepository", "startRealtimeForCurrentUser: resolve returned no playlistId")
        } catch (e: Exception) {
            android.util.Log.e("PlaylistRepository", "startRealtimeForCurrentUser: error resolving/starting realtime", e)
        }
        // Reached on a missing playlist id or on any exception from resolving or starting.
        return false
    }

    /**
     * Fire-and-forget variant that starts realtime in the repository's scope.
     */
    fun startRealtimeForCurrentUserAsync() {
        // Launches in realtimeScope on Dispatchers.IO and returns at once; the Boolean result is
        // discarded and any Throwable is swallowed, so callers get no outcome.
        realtimeScope.launch {
            try {
                startRealtimeForCurrentUser()
            } catch (e: Throwable) {
                // ignore
            }
        }
    }
}
