package com.elvodex.tv.data.repository

import com.elvodex.tv.data.api.IptvApi
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import com.elvodex.tv.data.model.VodStreamEntity
import com.elvodex.tv.data.realtime.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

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
    val liveCategories: Flow<List<LiveCategoryEntity>> = flow {
        // A cached list is emitted once, before the database flow starts, so collectors can
        // receive the same data twice. A null cache goes straight to the database.
        val memory = cacheManager.memoryCache.liveCategories
        if (memory != null) emit(memory)
        // Only non-empty categories are shown, unless they are fewer than half of all categories;
        // then the full list is shown. With 10 categories and 4 non-empty, 4 < 5, so all 10
        // appear. When no category is non-empty, the empty filtered list is emitted.
        combine(
            database.liveCategoryDao().getAllCategories(),
            database.liveCategoryDao().getNonEmptyCategories()
        ) { all, filtered ->
            if (filtered.size < all.size * 0.5 && filtered.isNotEmpty()) all else filtered
        }.collect { emit(it) }
    }
    /**
     * Unlike live categories, no non-empty filtering is applied here.
     */
    val vodCategories: Flow<List<VodCategoryEntity>> = flow {
        val memory = cacheManager.memoryCache.vodCategories
        if (memory != null) emit(memory)
        database.vodCategoryDao().getAllCategories().collect { emit(it) }
    }
    val seriesCategories: Flow<List<SeriesCategoryEntity>> = flow {
        val memory = cacheManager.memoryCache.seriesCategories
        if (memory != null) emit(memory)
        database.seriesCategoryDao().getAllCategories().collect { emit(it) }
    }
    /**
     * The cache is read for this category only, so a miss for this id leaves the database as the
     * only source.
     */
    fun getLiveStreamsByCategory(categoryId: String): Flow<List<LiveStreamEntity>> = flow {
        val memory = cacheManager.memoryCache.getLiveStreamsForCategory(categoryId)
        if (memory != null) emit(memory)
        database.liveStreamDao().getStreamsByCategory(categoryId).collect { emit(it) }
    }
    fun getVodStreamsByCategory(categoryId: String): Flow<List<VodStreamEntity>> = flow {
        val memory = cacheManager.memoryCache.getVodStreamsForCategory(categoryId)
        if (memory != null) emit(memory)
        database.vodStreamDao().getStreamsByCategory(categoryId).collect { emit(it) }
    }

}
