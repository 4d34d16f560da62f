package com.elvodex.tv.data.repository

import com.elvodex.tv.data.api.FullPlaylistResponse
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.toEntity
import kotlinx.coroutines.flow.firstOrNull

class PlaylistRepository(
    internal val database: AppDatabase,
    internal val api: XtreamApi,
    private val credentialsDataStore: CredentialsDataStore,
    private val playlistResolveApi: PlaylistResolveApi,
    private val cacheManager: CacheManager
) {

    companion object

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
                parentCategoryId = dto.parent_id,
                sortOrder = index
            )
        }

        // The snapshot carries no added, archive or direct-source data, so these fields get fixed
        // defaults.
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

        // Event IDs join the channel ID and the start time, so channel "abc" starting at 3600
        // gives "abc_3600"; two programs on one channel with the same start share an ID.
        val epgEntries = response.epg.flatMap { epgDto ->
            epgDto.programs.map { program ->
                EpgEntryEntity(
                    eventId = "${epgDto.channel_id}_${program.start}",
                    channelId = epgDto.channel_id,
                    title = program.title,
                    lang = "en",
                    start = program.start.toString(),
                    stop = program.stop.toString(),
                    description = program.description,
                    epgId = epgDto.channel_id,
                    startTimestamp = program.start,
                    stopTimestamp = program.stop
                )
            }
        }

        // Store in database
        database.liveCategoryDao().insertCategories(categories)
        database.liveStreamDao().insertStreams(streams)
        database.epgEntryDao().insertEpgEntries(epgEntries)

        // Populate memory cache
        cacheManager.getMemoryCache().putLiveCategories(categories)
        // Each category scans the whole stream list. Streams whose categoryId matches no listed
        // category are stored in the database but never reach the memory cache, and a category
        // with no streams caches an empty list.
        categories.forEach { category ->
            val categoryStreams = streams.filter { it.categoryId == category.categoryId }
            cacheManager.getMemoryCache().putLiveStreamsForCategory(category.categoryId, categoryStreams)
        }
    }

    /**
     * Resolve playlist ID from the backend
     */
    private suspend fun resolvePlaylistId(username: String, password: String): String? {
        // Every failure, including network errors, collapses to null, the same result as a
        // response without a playlist_id.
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
        val startTime = System.currentTimeMillis()
        return try {
            // Only the first emitted credentials are used; with none, the request is never sent.
            val creds = credentialsDataStore.getCredentials().firstOrNull()
                ?: return Result.failure(Exception("No credentials"))
            val (username, password) = creds

            val response = api.getVodCategories(username, password)
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to fetch VOD categories: ${response.message()}"))
            }

            // A successful response with a null body fails without touching the database or the
            // cache.
            val categories = response.body() ?: return Result.failure(Exception("Empty response"))

            val entities = categories.map { it.toEntity() }
            // The cache timestamp and memory cache update only after this insert returns, so a
            // failed insert leaves both unchanged.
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

}
