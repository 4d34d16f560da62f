/*
 * Runs the home screen of the TV client by turning repository flows into one HomeUiState. That
 * state holds the live categories, the channels of the selected category, per-channel EPG
 * programs, VOD and series rows, and navigation and focus. Channel lists come either from the
 * repository memory cache or from observed category flows. EPG programs are fetched in small
 * batches over a window from three hours back to thirty-six hours ahead, merged into
 * channelEpgData and kept in epgCache by stream id together with the range they cover. Realtime
 * messages patch categories and channels in place and write the result to the memory cache.
 * Long-running work lives in Job fields that each new request cancels and replaces.
 */
package com.elvodex.tv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlaybackPreferences
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.realtime.RealtimeEvent
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.ImageRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.util.TimeProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import android.content.Context
import android.util.Log
import com.elvodex.tv.BuildConfig
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import com.elvodex.tv.data.model.VodStreamEntity
import com.elvodex.tv.util.JsonParser
import com.elvodex.tv.util.getBooleanOrInt
import com.elvodex.tv.util.getJsonObject
import com.elvodex.tv.util.getString
import com.elvodex.tv.util.getStringArray
import com.google.gson.JsonObject
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update

/**
 * All screen state lives in _uiState; the methods below read its current value, build a copy and
 * write it back, most of them only when the copy differs from what is there.
 */
class HomeViewModel(
    internal val playlistRepository: PlaylistRepository,
    internal val epgRepository: EpgRepository,
    internal val imageRepository: ImageRepository,
    internal val authRepository: AuthRepository,
    private val playerPreferencesDataStore: PlayerPreferencesDataStore,
    private val lastPlayedChannelDataStore: LastPlayedChannelDataStore
) : ViewModel() {

    // Home screen UI state
    internal val _uiState = MutableStateFlow(HomeUiState())
    /**
     * Read-only view for the UI; every write goes through _uiState, which is internal so other
     * code in the module can write it as well.
     */
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Per-channel program cache keyed by stream id; each entry stores the start and end of the
     * range it covers, in the same second-based units as the EPG windows, plus a last access time.
     * It is a concurrent map because populateEpgDataUnified writes it from IO coroutines while
     * maintenance and the cache checks read it from other dispatchers.
     */
    private val epgCache = ConcurrentHashMap<String, EpgCacheEntry>()

    // Jobs for cancellable operations to prevent race conditions
    private var channelLoadJob: Job? = null
    /**
     * Each of these Job fields holds the latest job of its kind; starting a new one first cancels
     * the one stored here, so a newer request supersedes an older one still in flight.
     */
    private var epgLoadJob: Job? = null
    private var extendRangeJob: Job? = null
    private var playlistRefreshJob: Job? = null
    private var epgFlowSubscriptionJob: Job? = null
    private var timelineClockJob: Job? = null

    /**
     * Changed only by setTimelineVisible, which starts the timeline clock when it turns true and
     * stops it when it turns false.
     */
    internal var isTimelineVisible = false

    // Number of channels whose EPG is loaded right away
    private val initialEpgBatchSize = 15
    // Number of channels per background EPG batch
    private val backgroundBatchSize = 10

    /**
     * How many channels to load EPG data for right away after switching groups.
     * Remaining EPG loads on demand.
     */
    private val groupNavEpgBatchSize = 6

    /**
     * Backs coordinatedScope and is cancelled in onCleared; as a supervisor, a failing child does
     * not cancel its siblings.
     */
    private val supervisorJob = SupervisorJob()
    private val coordinatedScope = CoroutineScope(Dispatchers.Main + supervisorJob)

    internal val refreshDebounceMs = 5000L
    private val epgRangeUpdateThrottleMs = 1000L

    @Volatile
    internal var lastEpgRefreshMs = 0L
    @Volatile
    internal var lastPlaylistRefreshMs = 0L
    // Track last refresh time to throttle live stream refreshes
    private var lastLiveRefreshMs = 0L
    /**
     * Window checked by refreshLiveStreamsThrottled against lastLiveRefreshMs, both in
     * milliseconds.
     */
    private val liveRefreshThrottleMs: Long = 5_000L  // 5 second minimum between refreshes
    private var lastEpgRangeUpdateMs = 0L

    // Last EPG subscription, used to skip re-subscribing for an unchanged request
    private var lastSubscribedStreamIds: Set<String>? = null
    /**
     * Together with lastSubscribedStreamIds this memo lets requestEpgForVisibleChannels return
     * early for the same id set and window; every method that cancels the subscription sets both
     * back to null, so the next request subscribes again.
     */
    private var lastSubscribedTimeRange: Pair<Long, Long>? = null

    // Cache maintenance constants
    private val cacheMaintenanceIntervalMs = 30 * 60 * 1000L // 30 minutes
    /**
     * Upper bound enforced by the eviction step of performCacheMaintenance, which trims the map
     * back to exactly this many entries.
     */
    private val maxCacheSize = 150 // Maximum cached channel EPG entries
    internal val maxCacheAgeMs = 12 * 60 * 60 * 1000L // 12 hours
    /**
     * Evaluates to 120.0; a cache holding 121 or more entries counts as over the threshold both
     * here and in shouldPerformMaintenance.
     */
    private val cacheMaintenanceThreshold = maxCacheSize * 0.8 // 80% threshold

    /**
     * Time of the last maintenance pass; the early-return test in performCacheMaintenance and the
     * periodic loop in init both measure elapsed time against it.
     */
    private var lastCacheMaintenanceMs = 0L

    /**
     * Starts as DISCONNECTED; the methods of this class never write it, and it is internal so
     * other code in the module can.
     */
    internal val realtimeStatus = MutableStateFlow(RealtimeStatus.DISCONNECTED)

    /**
     * Keys of operations already tried; updateUIWithStreams removes "category_fallback" once a
     * category yields streams, so a later empty category finds the key absent again.
     */
    internal val attemptedOperations = mutableSetOf<String>()

    private var warmupJob: Job? = null  // Target category warmup job

    /**
     * Reads PlayerManager.previewPlayer once at construction; onCleared does not release it.
     */
    val previewPlayer = PlayerManager.previewPlayer

    internal val playbackPrefs: Flow<PlaybackPreferences> = playerPreferencesDataStore.playbackPreferences

    /**
     * Category collection, VOD and series loading, the resume warmup and the realtime listener
     * each start as their own coroutine here, so none waits for the others to finish.
     */
    init {
        populateInitialData()
        populateVodAndSeriesData()
        startWarmupForResumedChannel()

        observeRealtime()

        // Periodic cache maintenance
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; the delay comes first, so the first pass
            // happens thirty minutes after construction.
            while (true) {
                delay(cacheMaintenanceIntervalMs)

                val currentTime = TimeProvider.getCurrentTimeMillis()
                // Check if we should perform maintenance
                val shouldMaintain = shouldPerformMaintenance() ||
                        currentTime - lastCacheMaintenanceMs >= cacheMaintenanceIntervalMs

                // After a full delay the elapsed-time test normally holds, but a call to
                // performFullCacheMaintenance in between moves lastCacheMaintenanceMs forward, and
                // then only the size test can start a pass.
                if (shouldMaintain) {
                    performCacheMaintenance()
                    lastCacheMaintenanceMs = currentTime
                }
            }
        }
    }

    /**
     * Cancels the EPG subscription and every coroutine in coordinatedScope; jobs launched on
     * viewModelScope are cancelled by the ViewModel itself when it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        cancelJob(epgFlowSubscriptionJob)
        supervisorJob.cancel()
    }

    /**
     * Applies a pure transform to the current state and publishes the result only when it differs
     * by equality.
     */
    private fun updateState(update: (HomeUiState) -> HomeUiState) {
        val previousState = _uiState.value
        val newState = update(previousState)

        // Only update if state actually changed
        if (previousState != newState) {
            _uiState.value = newState
        }
    }

    /**
     * Publishes the transformed state without comparing it to the previous one.
     */
    private fun updateStateFast(update: (HomeUiState) -> HomeUiState) {
        val newState = update(_uiState.value)
        _uiState.value = newState // Skip comparison when we know it changed
    }

    private fun cancelJob(job: Job?) {
        job?.cancel()
    }

    /**
     * Cancels currentJob, launches block on viewModelScope with Dispatchers.IO and hands the new
     * job to setter before returning it. Every caller here also assigns the returned job to the
     * same field, which stores the same job again.
     */
    private fun launchCoordinatedJob(
        currentJob: Job?,
        setter: (Job) -> Unit,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        currentJob?.cancel()
        return viewModelScope.launch(Dispatchers.IO) { block() }.also { setter(it) }
    }

    /**
     * Every write stamps lastAccessTime with the current time; getCachedPrograms reads entries
     * without updating it.
     */
    private fun cachePrograms(streamId: String, programs: List<EpgEntryEntity>, start: Long, end: Long) {
        // A cached range that neither overlaps nor touches the new one is replaced, so the gap
        // between them never counts as cached.
        val existingEntry = epgCache[streamId]?.takeIf { it.start <= end && it.end >= start }

        val mergedPrograms = if (existingEntry != null) {
            // Merge with existing programs, avoiding duplicates
            val combinedPrograms = programs + existingEntry.programs
            // distinctBy keeps the first item for each id, so a newly fetched program wins over an
            // already cached one with the same id.
            combinedPrograms.distinctBy { it.id } // Remove duplicates by program ID
        } else {
            programs
        }

        // The cached range becomes the span of both ranges, e.g. cached 100..200 plus new 200..400
        // is stored as 100..400.
        val mergedStart = minOf(existingEntry?.start ?: start, start)
        val mergedEnd = maxOf(existingEntry?.end ?: end, end)

        epgCache[streamId] = EpgCacheEntry(
            programs = mergedPrograms,
            start = mergedStart,
            end = mergedEnd,
            lastAccessTime = TimeProvider.getCurrentTimeMillis()
        )
    }

    /**
     * Maintenance happens in two stages: first the expiry filter, then size-based eviction of the
     * entries that sort first under EpgCacheAccessTimeComparator. For example, with 170 entries of
     * which 15 are expired, the filter leaves 155 and the eviction step removes the first 5 in
     * comparator order, leaving 150.
     */
    private fun performCacheMaintenance() {
        val currentTimeMs = TimeProvider.getCurrentTimeMillis()
        val originalSize = epgCache.size

        // Early return if cache is small and no maintenance needed
        if (originalSize <= cacheMaintenanceThreshold &&
            currentTimeMs - lastCacheMaintenanceMs < cacheMaintenanceIntervalMs) {
            // Returns without touching lastCacheMaintenanceMs when the cache holds at most 120
            // entries and less than thirty minutes have passed.
            return
        }

        // Only perform operations if really needed
        val needsTimeCleanup = originalSize > cacheMaintenanceThreshold ||
                currentTimeMs - lastCacheMaintenanceMs >= cacheMaintenanceIntervalMs

        if (needsTimeCleanup) {
            // Remove expired entries (older than 12 hours)
            epgCache.entries.removeIf(ExpiredEpgCacheEntryFilter(currentTimeMs, this)::invoke)
        }

        // Only run LRU eviction if we still have too many entries after cleanup
        if (epgCache.size > maxCacheSize) {
            // sortedWith builds a new list from the entry set, so removing keys from the map while
            // walking that list does not disturb the iteration.
            val entriesToRemove = epgCache.size - maxCacheSize
            // Remove oldest entries using LRU strategy
            epgCache.entries
                .sortedWith(EpgCacheAccessTimeComparator())
                .take(entriesToRemove)
                .forEach { epgCache.remove(it.key) }
        }

        // init assigns lastCacheMaintenanceMs again right after calling this, using the time it
        // read before the call.
        lastCacheMaintenanceMs = currentTimeMs
    }

    // Checks whether the cache has grown past the maintenance threshold
    private fun shouldPerformMaintenance(): Boolean {
        // Compares against the threshold truncated to Int, 120, so the size must reach 121 to
        // return true.
        return epgCache.size > cacheMaintenanceThreshold.toInt()
    }

    // Runs a cache maintenance pass on demand
    fun performFullCacheMaintenance() {
        // Runs the same gated pass as the timer; it still returns early when the cache is small
        // and the last pass was under thirty minutes ago.
        performCacheMaintenance()
    }

    /**
     * Returns programs only when the cached range covers the whole request. For example, a cached
     * range 100..400 answers 150..300 but gives null for 50..300, even though most of that span is
     * present; callers then treat the channel as needing a query.
     */
    private fun getCachedPrograms(streamId: String, start: Long, end: Long): List<EpgEntryEntity>? {
        val entry = epgCache[streamId] ?: return null
        return if (entry.start <= start && entry.end >= end) entry.programs else null
    }

    /**
     * Collects the live category flow for the life of viewModelScope; each emitted list goes to
     * LiveCategoriesCollector, which receives this ViewModel.
     */
    private fun populateInitialData() {
        viewModelScope.launch {
            playlistRepository.liveCategories.collect(LiveCategoriesCollector(this@HomeViewModel))
        }
    }

    /**
     * Each realtime event from the repository goes to RealtimeEventCollector, which receives this
     * ViewModel.
     */
    private fun observeRealtime() {
        viewModelScope.launch {
            playlistRepository.realtimeEvents.collect(RealtimeEventCollector(this@HomeViewModel))
        }
    }

    /**
     * Dispatches by message type. Channel and group messages are applied in place from the raw
     * payload, the other four listed types go through handleSlowPathRefresh, and any type not
     * listed is ignored.
     */
    internal fun handleRealtimeMessage(event: RealtimeEvent.Message) {
        when (event.type) {
            "epg_slice_update" -> handleSlowPathRefresh(event.type, event)
            "resync_required" -> handleSlowPathRefresh(event.type, event)
            "channel_updated" -> handleChannelUpdated(event.rawPayload)
            "channels_reordered" -> handleChannelsReordered(event.rawPayload)
            "vod_item_updated" -> handleSlowPathRefresh(event.type, event)
            "vod_category_updated" -> handleSlowPathRefresh(event.type, event)
            "group_updated" -> handleGroupUpdated(event.rawPayload)
            "groups_reordered" -> handleGroupsReordered(event.rawPayload)
        }
    }

    /**
     * Reorders the category list to follow group_ids. For example, categories [A, B, C, D] with
     * group_ids [C, X, A] give [C, A] from the message, with the unknown X dropped, followed by
     * [B, D] in their old order, so the result is [C, A, B, D]. The selected category is kept if
     * present; otherwise the first one is selected. Exceptions are caught and logged.
     */
    private fun handleGroupsReordered(data: String) {
        try {
            val jsonObj = JsonParser.parseJsonObject(data) ?: return
            val groupIds = jsonObj.getStringArray("group_ids")
            // An absent or empty group_ids array leaves state and the memory cache untouched.
            if (groupIds.isNullOrEmpty()) return

            val currentCategories = _uiState.value.categories
            if (currentCategories.isEmpty()) return

            val categoryMap = currentCategories.associateBy { it.categoryId }
            val reorderedCategories = groupIds.mapNotNull { categoryMap[it] }
            // Categories not named in the message keep their relative order at the end
            val missingCategories = currentCategories.filter { cat -> cat.categoryId !in groupIds }
            val finalOrder = reorderedCategories + missingCategories

            // Returning here also skips the memory-cache write when nothing moved.
            if (finalOrder == currentCategories) return

            val currentSelected = _uiState.value.selectedCategory
            val newSelected = currentSelected?.let { selected ->
                finalOrder.find { it.categoryId == selected.categoryId } ?: finalOrder.firstOrNull()
            } ?: finalOrder.firstOrNull()

            val oldState = _uiState.value
            val newState = oldState.copy(
                categories = finalOrder,
                selectedCategory = newSelected
            )
            if (oldState !== newState && oldState != newState) {
                _uiState.value = newState
            }
            playlistRepository.cacheManager.memoryCache.putLiveCategories(finalOrder)
        } catch (e: Exception) {
            Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

    /**
     * Applies one group change from group_data. "delete" removes the group and "create" appends it
     * unless the id already exists. Any other action replaces a group with the same id and, for an
     * unknown id, leaves the list equal, so the method returns early. The name falls back from
     * name to group_name to "Group <id>".
     */
    private fun handleGroupUpdated(data: String) {
        try {
            val jsonObj = JsonParser.parseJsonObject(data) ?: return
            val action = jsonObj.getString("action") ?: return
            val groupData = jsonObj.getJsonObject("group_data") ?: return
            val groupId = groupData.getString("id") ?: return
            val groupName = groupData.getString("name") ?: groupData.getString("group_name") ?: "Group $groupId"

            val currentCategories = _uiState.value.categories

            // An existing group keeps its order; a new one goes after the highest order
            val existingCategory = currentCategories.firstOrNull { it.categoryId == groupId }
            // A kept group reuses its order; a new one gets one more than the highest order, e.g.
            // orders [0, 1, 5] give 6, while an empty list gives 0 from its size.
            val groupOrder = existingCategory?.order ?: (currentCategories.maxOfOrNull { it.order }?.plus(1) ?: currentCategories.size)

            val groupCategory = LiveCategoryEntity(groupId, groupName, 0, groupOrder)

            val updatedCategories = when (action) {
                "delete" -> currentCategories.filter { it.categoryId != groupId }
                "create" -> if (currentCategories.any { it.categoryId == groupId }) currentCategories else currentCategories + groupCategory
                else -> currentCategories.map { if (it.categoryId == groupId) groupCategory else it }
            }

            if (updatedCategories == currentCategories) return

            val selected = _uiState.value.selectedCategory
            // A null selection never matches in the else branch, so it becomes the first category;
            // deleting the selected group also moves selection to the first remaining group.
            val newSelected = if (action == "delete" && selected?.categoryId == groupId) {
                // Selected group was deleted — auto-select first remaining group
                updatedCategories.firstOrNull()
            } else {
                updatedCategories.find { it.categoryId == selected?.categoryId } ?: updatedCategories.firstOrNull()
            }

            // Only deleting the selected group empties the channel list and clears both focus
            // fields.
            val clearChannels = action == "delete" && selected?.categoryId == groupId

            val oldState = _uiState.value
            val newState = oldState.copy(
                categories = updatedCategories,
                selectedCategory = newSelected,
                channels = if (clearChannels) emptyList() else oldState.channels,
                focusedChannel = if (clearChannels) null else oldState.focusedChannel,
                focusedProgram = if (clearChannels) null else oldState.focusedProgram
            )
            if (oldState !== newState && oldState != newState) {
                _uiState.value = newState
            }
            playlistRepository.cacheManager.memoryCache.putLiveCategories(updatedCategories)
            if (action == "delete") {
                playlistRepository.cacheManager.memoryCache.invalidateLiveStreamsForCategory(groupId)
            }
        } catch (e: Exception) {
            Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

    /**
     * Applies a single channel change, with the action defaulting to "update". The category comes
     * from channel_data.category.id, or, for a delete without data, from the displayed channel
     * that matches; both fall back to the selected category. Changes to the selected category
     * update the displayed list and the memory cache, and changes to other categories update only
     * the memory cache. An update for a channel that cannot be found starts a throttled refresh
     * instead.
     */
    private fun handleChannelUpdated(raw: String) {
                try {
            val json = JsonParser.parseJsonObject(raw) ?: return
            val action = json.getString("action") ?: "update"
            val data = json.getJsonObject("channel_data")
            val channelId = json.getString("channel_id") ?: data?.getString("id")
            val streamId = data?.getString("stream_id") ?: channelId
            // The stream id is taken from channel_data.stream_id, then channel_id, then
            // channel_data.id. For example, channel_id "42" with no stream_id gives "42", while
            // stream_id "s7" with channel_id "42" matches a stream whose id is either "s7" or
            // "42".
            if (streamId == null) {
                android.util.Log.w("HomeViewModel", "handleChannelUpdated: Missing streamId and channelId")
            } else {
                android.util.Log.d("HomeViewModel", "handleChannelUpdated: action=$action, streamId=$streamId, channelId=$channelId")
                // A channel matches by its stream id, or by the channel id when one is given.
                fun LiveStreamEntity.matches() = this.streamId == streamId || (channelId != null && this.streamId == channelId)
                val nestedCategoryId = data?.getJsonObject("category")?.getString("id")
                val categoryId = if (action == "delete" && data == null) {
                    _uiState.value.channels.find { it.matches() }?.categoryId
                } else {
                    nestedCategoryId
                } ?: _uiState.value.selectedCategory?.categoryId
                if (categoryId != null) {
                    if (categoryId == _uiState.value.selectedCategory?.categoryId) {
                        val currentState = _uiState.value
                        val currentChannels = currentState.channels
                        val updatedChannels = if (action != "delete") {
                            // The return inside run leaves handleChannelUpdated entirely, so
                            // neither state nor the memory cache is written when the channel is
                            // missing; only the throttled refresh is started.
                            val existing = currentChannels.find { it.matches() } ?: run {
                                android.util.Log.d("HomeViewModel", "Channel not found in current category, refreshing: streamId=$streamId")
                                refreshLiveStreamsThrottled()
                                return
                            }
                            val updatedStream = buildUpdatedLiveStream(existing, data, categoryId)

                            android.util.Log.d("HomeViewModel", "Updating channel: ${existing.name} -> ${updatedStream.name} (streamId=$streamId)")
                            // Replacement keys on the matched entry's streamId, so an entry
                            // matched through channelId keeps its list position even when the
                            // built stream carries a different streamId.
                            currentChannels.map { if (it.streamId == existing.streamId) updatedStream else it }
                        } else {
                            android.util.Log.d("HomeViewModel", "Deleting channel: streamId=$streamId, channelId=$channelId")
                            currentChannels.filter { !it.matches() }
                        }
                        if (updatedChannels != currentChannels) {

                            // The focused channel is looked up again so it picks up the updated
                            // instance. If it was removed, focus moves to the first remaining
                            // channel, and with no prior focus the first channel is focused.
                            val newFocusedChannel = if (currentState.focusedChannel != null) {
                                if (updatedChannels.any { it.streamId == currentState.focusedChannel?.streamId }) {
                                    updatedChannels.find { it.streamId == currentState.focusedChannel?.streamId } ?: currentState.focusedChannel
                                } else {
                                    updatedChannels.firstOrNull()
                                }
                            } else {
                                updatedChannels.firstOrNull()
                            }
                            // The focused program is cleared only when the deleted channel is the
                            // focused one.
                            val newFocusedProgram = if (action == "delete" && currentState.focusedChannel?.streamId == streamId) {
                                null
                            } else {
                                currentState.focusedProgram
                            }
                            val oldState = _uiState.value
                            val newState = oldState.copy(channels = updatedChannels, focusedChannel = newFocusedChannel, focusedProgram = newFocusedProgram)
                            if (oldState !== newState && oldState != newState) {
                                _uiState.value = newState
                            }

                            // The memory cache receives the same list the UI now shows, so
                            // populateChannelsForCategory's cache path serves it while this
                            // category stays selected.
                            playlistRepository.cacheManager.memoryCache.putLiveStreamsForCategory(categoryId, updatedChannels)
                        } else {
                            android.util.Log.d(
                                "HomeViewModel",
                                "Channel update resulted in no changes: streamId=$streamId")
                        }
                    } else {
                        // For a category not on screen, a missing cache entry behaves like an
                        // empty list: an update finds nothing and falls through to the refresh,
                        // and a delete changes nothing.
                        val cached = playlistRepository.cacheManager.memoryCache.getLiveStreamsForCategory(categoryId).orEmpty()
                        val updatedCached = if (action != "delete") {
                            val existing = cached.find { it.matches() } ?: run {

                                refreshLiveStreamsThrottled()
                                return
                            }
                            val updatedItem = buildUpdatedLiveStream(existing, data, categoryId)
                            cached.map { if (it.streamId == existing.streamId) updatedItem else it }
                        } else {
                            cached.filter { !it.matches() }
                        }
                        if (updatedCached != cached) {
                            playlistRepository.cacheManager.memoryCache.putLiveStreamsForCategory(categoryId, updatedCached)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

        /**
         * Without data, the existing entity is returned unchanged, and a placeholder with streamId
         * "unknown" is built only when there is none. With data and a resolvable id, the name
         * prefers display_name, then name, then original_name, then the old name, then the id.
         * num, added, directSource, tvArchiveDuration and customSid come from the existing entity,
         * and categoryId is the argument.
         */
        private fun buildUpdatedLiveStream(
        existing: LiveStreamEntity?,
        data: JsonObject?,
        categoryId: String
    ): LiveStreamEntity {
        if (data == null) return existing ?: LiveStreamEntity(
            streamId = "unknown",
            num = 0,
            name = "Unknown",
            streamType = "live",
            streamIcon = null,
            epgChannelId = null,
            added = "",
            categoryId = categoryId,
            customSid = null,
            tvArchive = 0,
            directSource = null,
            tvArchiveDuration = 0
        )
        val streamId = data.getString("stream_id") ?: data.getString("id") ?: existing?.streamId
        if (streamId == null) return existing ?: LiveStreamEntity(
            streamId = "unknown",
            num = 0,
            name = data.getString("name") ?: "Unknown",
            streamType = "live",
            streamIcon = data.getString("stream_icon"),
            epgChannelId = data.getString("epg_channel_id"),
            added = "",
            categoryId = categoryId,
            customSid = null,
            tvArchive = data.getBooleanOrInt("tv_archive") ?: 0,
            directSource = null,
            tvArchiveDuration = null
        )
        return LiveStreamEntity(
            streamId = streamId,
            num = existing?.num ?: 0,
            name = data.getString("display_name") ?: data.getString("name") ?: data.getString("original_name") ?: existing?.name ?: streamId,
            streamType = data.getString("stream_type") ?: existing?.streamType ?: "live",
            streamIcon = data.getString("stream_icon") ?: existing?.streamIcon,
            epgChannelId = data.getString("epg_channel_id") ?: existing?.epgChannelId,
            categoryId = categoryId,
            tvArchive = data.getBooleanOrInt("tv_archive") ?: (existing?.tvArchive ?: 0),
            added = existing?.added ?: "",
            directSource = existing?.directSource,
            tvArchiveDuration = existing?.tvArchiveDuration,
            customSid = existing?.customSid
        )
    }

        /**
         * Each call cancels the refresh job of the call before it and starts its own. The time is
         * read before launch and passed to the three-argument overload for types other than the
         * playlist update constants. For the favorites constant, live streams refresh only when
         * the payload's category.id equals the selected category id; with no payload and no
         * selected category both sides are null, so the refresh runs.
         */
        private fun handleSlowPathRefresh(type: String, event: RealtimeEvent.Message? = null) {
        val now = TimeProvider.currentTimeMillis
        playlistRefreshJob = launchCoordinatedJob(
            playlistRefreshJob,
            { playlistRefreshJob = it },
            {
            when (type) {
                PlaylistUpdateEvents.FAVORITES_UPDATED -> {
                    try {
                        val json =
                            event?.rawPayload?.let { JsonParser.parseJsonObject(it) }
                        val categoryId = if (json != null) {
                            json.getJsonObject("category")?.getString("id")
                        } else {
                            null
                        }

                        if (categoryId == _uiState.value.selectedCategory?.categoryId) {
                            refreshLiveStreamsThrottled()
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("JsonParser", "JSON parsing operation failed", e)
                    }
                }
                PlaylistUpdateEvents.CATEGORY_UPDATED,
                PlaylistUpdateEvents.CATEGORIES_UPDATED -> {
                    refreshLiveStreamsThrottled()
                }
                else -> handleSlowPathRefresh(type, now, event)
            }
            }
        )
    }

        /**
         * Reloads EPG for the whole channel list in state, not only the rows on screen; an empty
         * list does nothing.
         */
        internal fun reloadEpgForVisibleChannels() {
        val channels = _uiState.value.channels
        if (channels.isNotEmpty()) {
            populateEpgDataForChannels(channels)
        }
    }

    /**
     * Handle a channels reordered message.
     * Reorders the cached/displayed channels based on the provided IDs.
     */
    private fun handleChannelsReordered(argumentsJson: String) {
        try {
            val json = JsonParser.parseJsonObject(argumentsJson) ?: return
            val channelIds = json.getStringArray("channel_ids") ?: return

            if (channelIds.isEmpty()) return

            val currentChannels = _uiState.value.channels
            if (currentChannels.isEmpty()) {
                return
            }

            // Create a map for quick lookup
            val channelMap = currentChannels.associateBy { it.streamId }

            // Reorder the channels based on the provided IDs
            val reorderedChannels = mutableListOf<LiveStreamEntity>()
            // Example: channels [1, 2, 3, 4] and channel_ids [3, 9, 1] give [3, 1] from the
            // message, then 2 and 4 appended in their old order, so [3, 1, 2, 4]. Because 9 is
            // unknown, hasAllChannels becomes false, which forces the update below even when the
            // order is unchanged and starts a throttled refresh.
            var hasAllChannels = true

            for (id in channelIds) {
                val channel = channelMap[id]
                if (channel != null) {
                    reorderedChannels.add(channel)
                } else {
                    hasAllChannels = false
                }
            }

            // Append any current channels whose IDs are not in the new list
            val processedIds = channelIds.toSet()
            currentChannels.filterNotTo(reorderedChannels) { it.streamId in processedIds }

            // Only update if the order actually changed or if there are new IDs we don't have
            if (reorderedChannels != currentChannels || !hasAllChannels) {
                // This write resets selectedChannel to the first reordered channel and leaves
                // focusedChannel as it was. The cache key is the selected category, since no
                // category is read from the message.
                _uiState.update { it.copy(
                    channels = reorderedChannels,
                    selectedChannel = reorderedChannels.firstOrNull()
                ) }

                // Update the in-memory cache
                _uiState.value.selectedCategory?.categoryId?.let { catId ->
                    playlistRepository.cacheManager.memoryCache.putLiveStreamsForCategory(
                        catId,
                        reorderedChannels
                    )
                }

                // If we are missing channels, refresh all live streams to be safe
                if (!hasAllChannels) {
                    refreshLiveStreamsThrottled()
                }
            }
        } catch (e: Exception) {
            Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

    /**
     * Refresh live streams with throttling; calls within the throttle window are skipped.
     */
    private fun refreshLiveStreamsThrottled() {
        // Uses System.currentTimeMillis rather than TimeProvider. The stamp is set before the
        // refresh starts, so calls at 0 ms and 3000 ms run one refresh, and the next can start at
        // 5000 ms whether or not the first one succeeded.
        val now = System.currentTimeMillis()
        if (now - lastLiveRefreshMs < liveRefreshThrottleMs) {
            return
        }
        lastLiveRefreshMs = now

        viewModelScope.launch(Dispatchers.IO) {
            playlistRepository.refreshLiveStreams()
        }
    }

    /**
     * Set the VOD filter mode.
     */
    fun setVodFilter(filter: VodFilter) {
        _uiState.update { state ->
            state.copy(
                vodFilter = filter
            )
        }
    }

    /**
     * Called when user selects a category on the left panel.
     * Moves focus to the timeline for that category.
     */
    fun onCategorySelected(category: LiveCategoryEntity) {
        // Cancel any pending operations from previous category
        cancelJob(epgLoadJob)
        cancelJob(epgFlowSubscriptionJob)
        epgFlowSubscriptionJob = null
        // Clearing the memo after cancelling makes the next requestEpgForVisibleChannels call
        // subscribe even for ids and a window it has seen before.
        lastSubscribedStreamIds = null
        lastSubscribedTimeRange = null

        // Selection is written before channels are populated, so the selected-id checks in
        // populateChannelsForCategory and updateUIWithStreams accept the streams for this
        // category.
        _uiState.update { state ->
            state.copy(
                selectedCategory = category,
                focusArea = FocusArea.TIMELINE,
            )
        }
        // Cancel any running extend job
        cancelJob(extendRangeJob)
        // Populate channels for the selected category
        populateChannelsForCategory(category)
    }

    /**
     * Updates the UI with streams and loads EPG data for initial batch immediately.
     */
    internal fun updateUIWithStreams(streams: List<LiveStreamEntity>, categoryName: String, categoryId: String?) {
        // Safety check: Only update if we're still viewing this category
        val currentSelectedCategory = _uiState.value.selectedCategory
        // A result for a category that is no longer selected is discarded, which covers loads that
        // finish after the selection moved on.
        if (currentSelectedCategory?.categoryId != categoryId) {
            Log.d("HomeViewModel", "Skipping UI update for category ${categoryName} - category changed to ${currentSelectedCategory?.categoryName}")
            return
        }

        if (BuildConfig.DEBUG) {
            val mismatchCount = streams.count { it.categoryId != categoryId }
            if (mismatchCount > 0) {
                Log.w("HomeViewModel", "Found $mismatchCount streams with mismatched category ID for $categoryName")
            }
        }

        // Focus goes to the stream PlayerManager is playing when it is in this list, otherwise to
        // the first stream, and to null for an empty list; the focused program is always cleared.
        val playingStreamId = PlayerManager.currentStream.value?.streamId
        val focusedStream = playingStreamId?.let { id ->
            streams.firstOrNull { it.streamId == id }
        } ?: streams.firstOrNull()

        // Only update state if it actually changed
        val currentState = _uiState.value
        val newState = currentState.copy(
            channels = streams,
            focusedChannel = focusedStream,
            focusedProgram = null
        )
        
        if (currentState != newState) {
            _uiState.value = newState
        }

        if (streams.isNotEmpty()) {
            attemptedOperations.remove("category_fallback")
        }

        val initialBatch = streams.take(initialEpgBatchSize)
        // The first 15 streams load at once, plus the focused stream if it lies further down, so
        // at most 16 channels are queried here.
        val channelsToLoadNow = if (focusedStream != null && !initialBatch.contains(focusedStream)) {
            initialBatch + focusedStream
        } else {
            initialBatch
        }

        if (channelsToLoadNow.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                val startTime = TimeProvider.getCurrentTimeMillis()
                val now = TimeProvider.getCurrentTimeSeconds()
                // Windows are in seconds: with now = 100000 the window is 89200 to 229600, that is
                // 10800 seconds back and 129600 ahead, and the lower bound is clamped at 0.
                val startOfWindow = maxOf(0, now - (3 * 60 * 60)) // 3 hours ago
                val endOfWindow = now + (36 * 60 * 60) // 36 hours ahead

                val currentMap = _uiState.value.channelEpgData
                val updatedMap = currentMap.toMutableMap()

                // A channel is skipped if the UI already has programs for it or if epgCache covers
                // the whole window; an empty list in state counts as missing.
                val needLoading = channelsToLoadNow.filter { stream ->
                    val existing = updatedMap[stream.streamId]
                    existing.isNullOrEmpty() &&
                        getCachedPrograms(stream.streamId, startOfWindow, endOfWindow).isNullOrEmpty()
                }

                if (needLoading.isEmpty()) {
                    val totalTime = TimeProvider.getCurrentTimeMillis() - startTime
                    Log.d("HomePerf", "INIT_BATCH: category=${categoryName}, requested=${channelsToLoadNow.size}, loaded=0 (all cached), total=${totalTime}ms")
                    // Nothing is written to state when every channel is skipped.
                    return@launch
                }

                val queryStartTime = TimeProvider.getCurrentTimeMillis()
                val newEpgData = populateEpgDataUnified(
                    needLoading,
                    updatedMap,
                    startOfWindow,
                    endOfWindow,
                    true
                )
                val queryTime = TimeProvider.getCurrentTimeMillis() - queryStartTime
                updatedMap.putAll(newEpgData)

                for (stream in channelsToLoadNow) {
                    // Requested channels that got no programs receive an empty list, so every one
                    // of them has a key in channelEpgData after this pass.
                    updatedMap.putIfAbsent(stream.streamId, emptyList())
                }

                val updateStartTime = TimeProvider.getCurrentTimeMillis()
                // Only channelEpgData comes from this coroutine's map; every other field is taken
                // from the state as it is at this moment.
                val currentState = _uiState.value
                val newState = currentState.copy(channelEpgData = updatedMap.toMap())
                if (currentState != newState) {
                    _uiState.value = newState
                }
                val updateTime = TimeProvider.getCurrentTimeMillis() - updateStartTime
                val totalTime = TimeProvider.getCurrentTimeMillis() - startTime
                Log.d("HomePerf", "INIT_BATCH: category=${categoryName}, requested=${channelsToLoadNow.size}, loaded=${needLoading.size}, query=${queryTime}ms, update=${updateTime}ms, total=${totalTime}ms")
            }
        }

        val remaining = streams.drop(initialEpgBatchSize)
        if (remaining.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                val startTime = TimeProvider.getCurrentTimeMillis()

                // Example: with 42 streams, 15 load in the initial batch and 27 remain, split into
                // batches of 10, 10 and 7 with 50 ms pauses between them. The loop starts after a
                // 150 ms wait, and the selection is checked before the first batch and before each
                // batch after it.
                kotlinx.coroutines.delay(150)

                // Safety check before starting background loading
                val currentStateCheck = _uiState.value
                if (currentStateCheck.selectedCategory?.categoryId != categoryId) {
                    Log.d("HomePerf", "BG_BATCH: category=${categoryName}, cancelled (category changed)")
                    return@launch
                }

                // Use consistent time window
                val now = TimeProvider.getCurrentTimeSeconds()
                val startOfWindow = maxOf(0, now - (3 * 60 * 60)) // 3 hours ago
                val endOfWindow = now + (36 * 60 * 60) // 36 hours ahead

                val batches = remaining.chunked(backgroundBatchSize)
                var totalLoaded = 0
                var totalQueryTime = 0L
                var totalUpdateTime = 0L

                for ((index, batch) in batches.withIndex()) {
                    val stateCheck = _uiState.value
                    if (stateCheck.selectedCategory?.categoryId != categoryId) {
                        Log.d("HomePerf", "BG_BATCH: category=${categoryName}, cancelled at batch ${index}/${batches.size}")
                        return@launch
                    }

                    val batchStartTime = TimeProvider.getCurrentTimeMillis()
                    // Each batch starts from the channelEpgData in state at that moment, so it
                    // builds on programs written by the initial batch and by earlier batches.
                    val currentMap = stateCheck.channelEpgData
                    val updatedMap = currentMap.toMutableMap()

                    val needLoading = batch.filter { stream ->
                        val existing = updatedMap[stream.streamId]
                        existing.isNullOrEmpty() &&
                            getCachedPrograms(stream.streamId, startOfWindow, endOfWindow).isNullOrEmpty()
                    }

                    if (needLoading.isNotEmpty()) {
                        val queryStartTime = TimeProvider.getCurrentTimeMillis()
                        val newEpgData = populateEpgDataUnified(
                            needLoading,
                            updatedMap,
                            startOfWindow,
                            endOfWindow,
                            true
                        )
                        val queryTime = TimeProvider.getCurrentTimeMillis() - queryStartTime
                        totalQueryTime += queryTime

                        updatedMap.putAll(newEpgData)
                        totalLoaded += needLoading.size

                        // Unlike the initial batch, empty placeholders are added only when the
                        // batch queried something; a batch that was entirely covered leaves state
                        // untouched.
                        for (stream in batch) {
                            updatedMap.putIfAbsent(stream.streamId, emptyList())
                        }

                        val updateStartTime = TimeProvider.getCurrentTimeMillis()
                        val currentState = _uiState.value
                        val newState = currentState.copy(channelEpgData = updatedMap.toMap())
                        if (currentState != newState) {
                            _uiState.value = newState
                        }
                        val updateTime = TimeProvider.getCurrentTimeMillis() - updateStartTime
                        totalUpdateTime += updateTime

                        Log.d("HomePerf", "BG_BATCH: category=${categoryName}, batch=${index + 1}/${batches.size}, size=${batch.size}, loaded=${needLoading.size}, query=${queryTime}ms, update=${updateTime}ms")
                    }

                    if (index < batches.size - 1) {
                        kotlinx.coroutines.delay(50)
                    }
                }

                val totalTime = TimeProvider.getCurrentTimeMillis() - startTime
                Log.d("HomePerf", "BG_BATCH: category=${categoryName}, total batches=${batches.size}, total loaded=${totalLoaded}, total query=${totalQueryTime}ms, total update=${totalUpdateTime}ms, total time=${totalTime}ms")
            }
        }
    }

    /**
     * Load channels for a category, using the in-memory cache when it already
     * holds streams for the currently selected category.
     */
    internal fun populateChannelsForCategory(category: LiveCategoryEntity) {
        val categoryId = category.categoryId
        // The cached list is used only when it is non-empty and the category is already selected.
        // Otherwise the repository flow is collected in channelLoadJob on IO, which cancels any
        // earlier channel load, and CategoryChannelsCollector receives the category id and entity.
        val cachedStreams = playlistRepository.cacheManager.memoryCache.getLiveStreamsForCategory(categoryId)
        if (!cachedStreams.isNullOrEmpty() && _uiState.value.selectedCategory?.categoryId == categoryId) {
            Log.d("HomeViewModel", "Using cached ${cachedStreams.size} streams for category ${category.categoryName}")
            updateUIWithStreams(cachedStreams, category.categoryName, categoryId)
            return
        }

        channelLoadJob =
            launchCoordinatedJob(channelLoadJob, { channelLoadJob = it }) {
                playlistRepository.getLiveStreamsByCategory(categoryId).collect(CategoryChannelsCollector(this@HomeViewModel, categoryId, category))
            }
    }

    /**
     * Subscribe to EPG updates for the channels currently visible in the guide.
     * An empty list cancels the current subscription.
     */
    fun requestEpgForVisibleChannels(streamIds: List<String>) {
        // An empty request cancels the subscription and clears the memo, so the next non-empty
        // request always subscribes.
        if (streamIds.isEmpty()) {
            cancelJob(epgFlowSubscriptionJob)
            epgFlowSubscriptionJob = null
            lastSubscribedStreamIds = null
            lastSubscribedTimeRange = null
            return
        }

        val streamIdsSet = streamIds.toSet()
        val currentState = _uiState.value

        // Window starts 3 hours before the visible start (or now)
        val startTime =
            if (currentState.visibleTimeStart > 0L) {
                // Times are in seconds: visibleTimeStart 50000 gives a window start of 39200, and
                // 5000 is clamped to 0.
                maxOf(0L, currentState.visibleTimeStart - 10800L)
            } else {
                val currentTime = TimeProvider.getCurrentTimeSeconds()
                maxOf(0L, currentTime - 10800L)
            }
        // Window ends at the visible end, or 36 hours from now
        val endTime =
            if (currentState.visibleTimeEnd > currentState.visibleTimeStart) {
                // A visibleTimeEnd not above visibleTimeStart counts as unset, e.g. start 50000
                // with end 40000 falls back to now plus 129600.
                currentState.visibleTimeEnd
            } else {
                val currentTime = TimeProvider.getCurrentTimeSeconds()
                129600 + currentTime
            }
        val timeRange = startTime to endTime

        // The comparison uses a set, so the same ids in another order or with duplicates count as
        // the same request.
        if (lastSubscribedStreamIds == streamIdsSet && lastSubscribedTimeRange == timeRange) {
            return
        }

        cancelJob(epgFlowSubscriptionJob)
        epgFlowSubscriptionJob =
            launchCoordinatedJob(epgFlowSubscriptionJob, { epgFlowSubscriptionJob = it }) {
                val stateSnapshot = _uiState.value
                // Only requested channels present in the current list with a non-null epgChannelId
                // take part; unlike populateEpgDataUnified, an empty epgChannelId is kept here.
                val streamIdToEpgId =
                    stateSnapshot.channels
                        .filter { streamIdsSet.contains(it.streamId) }
                        .mapNotNull { channel ->
                            val epgId = channel.epgChannelId
                            if (epgId != null) channel.streamId to epgId else null
                        }.toMap()

                // This path fills only absent keys, so programs already in state for these
                // channels stay.
                if (streamIdToEpgId.isEmpty()) {
                    // No EPG ids: mark the requested channels as having no programs
                    val existingEpgData = stateSnapshot.channelEpgData.toMutableMap()
                    streamIds.forEach { streamId ->
                        existingEpgData.putIfAbsent(streamId, emptyList())
                    }
                    val oldState = _uiState.value
                    val newState = oldState.copy(channelEpgData = existingEpgData.toMap())
                    if (oldState != newState) {
                        _uiState.value = newState
                    }
                    return@launchCoordinatedJob
                }

                // Example: streams s1 and s2 on EPG id "x" and s3 on "y" give {"x": [s1, s2], "y":
                // [s3]}, and the observed query asks for ["x", "y"].
                val epgChannelIds = streamIdToEpgId.values.distinct()
                // Several streams can share one EPG channel id
                val epgIdToStreamIds = streamIdToEpgId.entries.groupBy({ it.value }, { it.key })

                // conflate keeps only the newest list while the collector is busy, and sample(250)
                // passes on at most one value per 250 ms period, so bursts of changes reach
                // EpgProgramsCollector as a single update.
                epgRepository
                    .observeProgramsForChannelsTimeRange(epgChannelIds, startTime, endTime)
                    .conflate()
                    .sample(250L)
                    .collect(EpgProgramsCollector(this@HomeViewModel, epgIdToStreamIds, streamIds))
            }
        // The memo is set as soon as the job is launched, before any data arrives, so a repeat
        // call during loading returns early instead of restarting the subscription.
        lastSubscribedStreamIds = streamIdsSet
        lastSubscribedTimeRange = timeRange
    }

    /**
     * Load EPG data for channels that have neither EPG data in the UI state
     * nor cached programs.
     */
    private fun populateEpgDataForChannels(channels: List<LiveStreamEntity>) {
        val snapshotChannels = channels.toList()
        // Runs in epgLoadJob, so each call cancels the previous load in that field if it is still
        // running.
        epgLoadJob =
            launchCoordinatedJob(epgLoadJob, { epgLoadJob = it }) {
                // 3 hours back to 36 hours ahead
                val currentTime = TimeProvider.getCurrentTimeSeconds()
                val startTime = maxOf(0L, currentTime - 10800L)
                val endTime = currentTime + 129600

                val currentState = _uiState.value
                val existingEpgData = currentState.channelEpgData.toMutableMap()

                val channelsNeedingEpg =
                    snapshotChannels.filter { channel ->
                        val existingData = existingEpgData[channel.streamId]
                        if (existingData.isNullOrEmpty()) {
                            val cachedPrograms = getCachedPrograms(channel.streamId, startTime, endTime)
                            cachedPrograms.isNullOrEmpty()
                        } else {
                            false
                        }
                    }

                // When every channel is already covered, state is written only if some channel had
                // no key at all, and those channels get empty lists.
                if (channelsNeedingEpg.isEmpty()) {
                    val hasNewEntries = snapshotChannels.any { !existingEpgData.containsKey(it.streamId) }
                    snapshotChannels.forEach { channel ->
                        existingEpgData.putIfAbsent(channel.streamId, emptyList())
                    }
                    if (hasNewEntries) {
                        val oldState = _uiState.value
                        val newState = oldState.copy(channelEpgData = existingEpgData)
                        if (oldState != newState) {
                            _uiState.value = newState
                        }
                    }
                    return@launchCoordinatedJob
                }

                val epgData = populateEpgDataUnified(channelsNeedingEpg, existingEpgData, startTime, endTime, true)
                existingEpgData.putAll(epgData)
                snapshotChannels.forEach { channel ->
                    existingEpgData.putIfAbsent(channel.streamId, emptyList())
                }
                val oldState = _uiState.value
                val newState = oldState.copy(channelEpgData = existingEpgData.toMap())
                if (oldState != newState) {
                    _uiState.value = newState
                }
            }
    }

    /**
     * Loads EPG programs for the given channels within a time range and merges them
     * into the existing data map.
     *
     * @param channels List of channels to load EPG for
     * @param existingData Existing EPG data map to merge with, or null to start empty
     * @param rangeStart Start time for the data range
     * @param rangeEnd End time for the data range
     * @param enableCaching If true, cache the merged programs of each channel
     */
    private suspend fun populateEpgDataUnified(
        channels: List<LiveStreamEntity>,
        existingData: Map<String, List<EpgEntryEntity>>? = null,
        rangeStart: Long,
        rangeEnd: Long,
        enableCaching: Boolean = false
    ): Map<String, List<EpgEntryEntity>> {

        // The input map is copied, so the caller's map is not mutated; the result holds every
        // existing entry plus a key for each channel passed in.
        val updatedData = existingData?.toMutableMap() ?: mutableMapOf()

        // Build channel -> epgChannelId map
        val channelEpgIds = channels
            .mapNotNull { ch -> ch.epgChannelId?.takeIf { it.isNotEmpty() }?.let { ch.streamId to it } }
            .toMap()

        // Channels with a null or empty epgChannelId never reach the query; they end with an empty
        // list unless existingData already had programs for them.
        if (channelEpgIds.isNotEmpty()) {
            try {
                // Single batched query for all distinct EPG ids
                val perfStart = TimeProvider.currentTimeMillis
                // One repository call covers every distinct EPG id in the range, however many
                // streams share them.
                val programsByEpgId = epgRepository.getProgramsForChannelsTimeRange(
                    channelIds = channelEpgIds.values.distinct(),
                    startTime = rangeStart,
                    endTime = rangeEnd
                )
                val queryTime = TimeProvider.currentTimeMillis - perfStart
                // Only queries slower than 100 ms are logged, with the range reported in whole
                // hours; for example, a 140400-second window logs as 39h.
                if (queryTime > 100) {
                    Log.d("HomePerf", "DB_QUERY: channels=${channelEpgIds.size}, epgIds=${channelEpgIds.values.distinct().size}, time=${queryTime}ms, range=${(rangeEnd - rangeStart) / 3600}h")
                }

                // Map results back to streamIds
                for ((streamId, epgChannelId) in channelEpgIds) {
                    // New programs come first, so on a duplicate id distinctBy keeps the new
                    // entry. For example, existing [A@10:00] plus new [A'@10:00, B@11:00] with A
                    // and A' sharing an id gives [A', B].
                    val existingPrograms = updatedData[streamId] ?: emptyList()
                    val newPrograms = programsByEpgId[epgChannelId] ?: emptyList()

                    // Merge with existing, deduplicate by program ID
                    val mergedPrograms = (newPrograms + existingPrograms)
                        .distinctBy { it.id }
                        .sortedWith(ProgramStartComparator())

                    updatedData[streamId] = mergedPrograms

                    // Cache the merged programs for this channel
                    if (enableCaching && mergedPrograms.isNotEmpty()) {
                        // The merged list is cached under the requested range, so a later
                        // getCachedPrograms for any window inside it is answered from the cache.
                        // Empty results are not cached, so those channels are queried again next
                        // time.
                        cachePrograms(streamId, mergedPrograms, rangeStart, rangeEnd)
                    }
                }
            } catch (e: Exception) {
                // After a failed query, each requested channel keeps the programs it already had
                // or gets an empty list from the loop below.
                Log.w("HomeViewModel", "EPG: Error loading range", e)
            }
        }

        // Ensure all channels have an entry (even if empty)
        channels.forEach { channel ->
            updatedData.putIfAbsent(channel.streamId, emptyList())
        }

        return updatedData
    }

    /**
     * Fetch streams snapshot for a category without observing.
     * Returns the current list or empty if none.
     */
    private suspend fun fetchStreamsSnapshot(categoryId: String): List<LiveStreamEntity> {
        // Takes only the first emission of the category flow and returns an empty list when the
        // flow completes without one.
        return playlistRepository.getLiveStreamsByCategory(categoryId).firstOrNull() ?: emptyList()
    }

    /**
     * When current category is empty, pick a sensible fallback category and load it.
     * Loads the first category that has streams; if none has any, selects the first
     * category other than the current one with no channels.
     */
    private suspend fun fallbackToFirstNonEmptyCategory(currentCategory: LiveCategoryEntity) {
        // Example: categories [A (current, empty), B (empty), C (5 streams)] select C with its 5
        // channels; if all are empty, B is applied with no channels. Categories are queried one at
        // a time in list order, the current one included. With only one category there is no
        // alternative, and the method returns before searching.
        val categories = _uiState.value.categories
        if (categories.isEmpty()) return

        // Category used when no category has streams
        val alternative = categories.firstOrNull { it.categoryId != currentCategory.categoryId } ?: return

        // Find the first non-empty category and load it
        var fallbackCategory: LiveCategoryEntity? = null
        var fallbackChannels: List<LiveStreamEntity> = emptyList()
        for (category in categories) {
            val channels = fetchStreamsSnapshot(category.categoryId)
            if (channels.isNotEmpty()) {
                fallbackCategory = category
                fallbackChannels = channels
                break
            }
        }

        // If we still didn't find anything, use the alternative category with empty channels
        val categoryToUse = fallbackCategory ?: alternative

        withContext(Dispatchers.Main) {
            applyFallbackCategory(fallbackChannels, categoryToUse)
        }

        if (fallbackChannels.isNotEmpty()) {
            populateEpgDataForChannels(fallbackChannels)
        }
    }

    /**
     * A null resumeId keeps the stored resumeFocusChannelId; updateChannelSelection, by contrast,
     * overwrites it even with null.
     */
    fun focusGuideOnChannel(channel: LiveStreamEntity, resumeId: String? = null) {
        val previousState = _uiState.value
        val newState = previousState.copy(
            navigationMode = NavigationMode.GUIDE,
            selectedChannel = channel,
            previewChannel = channel,
            videoError = null,
            focusArea = FocusArea.CHANNELS,
            resumeFocusChannelId = resumeId ?: previousState.resumeFocusChannelId
        )
        if (previousState != newState) {
            _uiState.value = newState
        }
    }

    /**
     * Selecting a channel also makes it the preview channel and clears any video error;
     * playingChannel and the navigation mode stay as they are.
     */
    fun onChannelSelected(channel: LiveStreamEntity) {
        val previousState = _uiState.value
        val newState = previousState.copy(
            selectedChannel = channel,
            previewChannel = channel,
            videoError = null
        )
        if (previousState != newState) {
            _uiState.value = newState
        }
    }

    fun initializePreviewPlayer(context: Context, channel: LiveStreamEntity) {
        Log.d("HomeViewModel", "Initialize preview for channel ${channel.name} (${channel.streamId})")

        viewModelScope.launch {
            runPreviewPlayerInit(channel, context)
        }
    }

    /**
     * GUIDE moves to GROUPS and GROUPS moves to MAIN_MENU, each putting focus on the timeline;
     * MAIN_MENU stays where it is.
     */
    fun navigateLeft() {
        val state = _uiState.value
        val newState = when (state.navigationMode) {
            NavigationMode.GUIDE -> {
                // Move to GROUPS mode and preselect a category.
                val categories = state.categories
                val categoryToSelect = state.selectedCategory ?: categories.firstOrNull()

                // Load channels for the category if none was selected yet
                if (categoryToSelect != null && state.selectedCategory == null) {
                    // Loading starts while selectedCategory is still null, so the cache check in
                    // populateChannelsForCategory fails and it collects the repository flow
                    // instead; the selection itself is written afterwards, together with GROUPS
                    // mode.
                    populateChannelsForCategory(categoryToSelect)
                }

                state.copy(
                    navigationMode = NavigationMode.GROUPS,
                    selectedCategory = categoryToSelect ?: state.selectedCategory,
                    focusArea = FocusArea.TIMELINE
                )
            }
            NavigationMode.GROUPS -> {
                // Go to main menu
                state.copy(
                    navigationMode = NavigationMode.MAIN_MENU,
                    selectedTab = state.selectedTab,
                    focusArea = FocusArea.TIMELINE
                )
            }
            NavigationMode.MAIN_MENU -> {
                // Do nothing - stay in menu
                state
            }
        }
        if (state != newState) {
            _uiState.value = newState
        }
    }

    /**
     * Moves one step toward the guide and writes state without comparing; in GUIDE the same state
     * is written back.
     */
    fun navigateRight() {
        val currentMode = _uiState.value.navigationMode
        _uiState.value = when (currentMode) {
            NavigationMode.MAIN_MENU -> _uiState.value.copy(
                navigationMode = NavigationMode.GROUPS,
                focusArea = FocusArea.TIMELINE
            )
            NavigationMode.GROUPS -> _uiState.value.copy(
                navigationMode = NavigationMode.GUIDE,
                focusArea = FocusArea.TIMELINE
            )
            NavigationMode.GUIDE -> _uiState.value // No further right
        }
    }
    
    /**
     * Handle group selection from sidebar.
     * Selects the category and moves to the guide.
     */
    fun onGroupSelectedFromSidebar(category: LiveCategoryEntity) {
        // Select the category
        onCategorySelected(category)
        
        // Move to Guide mode
        _uiState.value = _uiState.value.copy(
            navigationMode = NavigationMode.GUIDE,
            focusArea = FocusArea.TIMELINE
        )
    }
    
    /**
     * Handle main menu item selection from sidebar.
     * Updates state directly so UI reflects selection immediately.
     */
    fun onMainMenuItemSelected(tab: HomeTab) {
        // Choosing a tab goes straight to GUIDE mode; for VOD the filter is reset to ALL after the
        // tab is set.
        _uiState.value = _uiState.value.copy(
            selectedTab = tab,
            navigationMode = NavigationMode.GUIDE,
            focusArea = FocusArea.TIMELINE
        )
        
        // Handle specific tabs
        when (tab) {
            HomeTab.VOD -> setVodFilter(VodFilter.ALL)
            else -> { }
        }
    }
    
    fun navigateGroupsUp() {
        navigateGroupsByOffset(-1)
    }
    
    fun navigateGroupsDown() {
        navigateGroupsByOffset(1)
    }
    
    /**
     * Moves the group selection by offset, wrapping around at either end, using the
     * memory cache for the channels and loading EPG for the first visible channels
     * in the background.
     */
    private fun navigateGroupsByOffset(offset: Int) {
        // Only the sign of offset matters: any positive value moves down one and any negative
        // value moves up one, wrapping at the ends. For example, with 5 categories, index 4 moving
        // down goes to 0 and index 0 moving up goes to 4. A single category, a missing selection
        // or a selection not in the list ends the call without changes.
        val navStartTime = TimeProvider.currentTimeMillis
        val currentState = _uiState.value
        val categories = currentState.categories
        if (categories.isEmpty()) return

        val currentSelected = currentState.selectedCategory ?: return
        val currentIndex = categories.indexOfFirst { it.categoryId == currentSelected.categoryId }
        if (currentIndex == -1) return

        // Calculate new group index
        val totalCategories = categories.size
        val newIndex = when {
            offset > 0 -> {
                if (currentIndex < totalCategories - 1) currentIndex + 1 else 0
            }
            offset < 0 -> {
                if (currentIndex > 0) currentIndex - 1 else totalCategories - 1
            }
            else -> currentIndex
        }

        val newSelected = categories[newIndex]
        if (newSelected == currentSelected) return

        val navSetupTime = TimeProvider.currentTimeMillis - navStartTime
        if (navSetupTime > 2) {
            android.util.Log.d("HomePerf", "GROUP_NAV_SETUP: category=${newSelected.categoryName}, setup=${navSetupTime}ms")
        }

        // Get channels for the new category from the memory cache
        val allLiveStreams = playlistRepository.cacheManager.memoryCache.getLiveStreamsForCategory(newSelected.categoryId)
        // Channels come only from the memory cache; a category not yet cached is shown empty at
        // first and then loaded by populateChannelsForCategory at the end. Focus stays on the same
        // stream id when the new category also contains it.
        val newChannels = allLiveStreams ?: emptyList()
        
        // Preserve focus if possible, otherwise select first
        val newFocusChannel = currentState.focusedChannel?.let { currentFocus ->
            if (newChannels.any { it.streamId == currentFocus.streamId }) currentFocus else null
        } ?: newChannels.firstOrNull()

        // Cancel pending EPG work
        cancelJob(epgLoadJob)
        // Pending EPG work and the subscription memo are cleared, so the new category's rows
        // subscribe afresh.
        cancelJob(epgFlowSubscriptionJob)
        epgFlowSubscriptionJob = null
        lastSubscribedStreamIds = null
        lastSubscribedTimeRange = null

        // Update the state in a single step
        val stateUpdateStartTime = TimeProvider.currentTimeMillis
        _uiState.value = _uiState.value.copy(
            selectedCategory = newSelected,
            channels = newChannels,
            focusedChannel = newFocusChannel,
            focusedProgram = null  // Clear selected program
        )
        val stateUpdateTime = TimeProvider.currentTimeMillis - stateUpdateStartTime
        if (stateUpdateTime > 2) {
            android.util.Log.d("HomePerf", "GROUP_NAV_STATE: category=${newSelected.categoryName}, time=${stateUpdateTime}ms")
        }

        // Load EPG for the first visible channels in the background
        if (newChannels.isNotEmpty()) {
            val firstScreenStartTime = TimeProvider.currentTimeMillis
            // At most 6 channels plus the focused one, if it lies further down, are queried right
            // away, so at most 7; the remaining channels get no EPG from this method.
            val firstScreenChannels = newChannels.take(groupNavEpgBatchSize)
            val channelsNeedingLoad = if (newFocusChannel != null && !firstScreenChannels.contains(newFocusChannel)) {
                firstScreenChannels + listOf(newFocusChannel)
            } else {
                firstScreenChannels
            }
            
            viewModelScope.launch(Dispatchers.IO) {
                val asyncLoadStartTime = TimeProvider.currentTimeMillis
                val now = TimeProvider.currentTimeSeconds
                // Include the last 3 hours
                val MAX_PAST_LIMIT = 3 * 3600L
                val windowStart = maxOf(0L, now - MAX_PAST_LIMIT)
                val windowEnd = now + (36 * 3600)  // 36 hours ahead
                
                // Check the EPG already in the UI state for requested channels
                val existingEpgData = _uiState.value.channelEpgData.toMutableMap()
                val channelsForQuery = channelsNeedingLoad.filter { channel ->
                    // Check memory cache first
                    val hasCachedData = !existingEpgData[channel.streamId].isNullOrEmpty()
                    if (hasCachedData) return@filter false
                    
                    // Check unified cache second
                    val hasUnifiedCache = getCachedPrograms(channel.streamId, windowStart, windowEnd)?.isNotEmpty() == true
                    !hasUnifiedCache
                }

                if (channelsForQuery.isEmpty()) {
                    // All channels already cached!
                    val asyncLoadTime = TimeProvider.currentTimeMillis - asyncLoadStartTime
                    val totalNavTime = TimeProvider.currentTimeMillis - firstScreenStartTime
                    android.util.Log.d("HomePerf", "GROUP_NAV: category=${newSelected.categoryName}, requested=${channelsNeedingLoad.size}, loaded=0 (all cached), total=${asyncLoadTime}ms, nav_total=${totalNavTime}ms")
                    return@launch
                }
                
                val queryStartTime = TimeProvider.currentTimeMillis
                val epgMap = populateEpgDataUnified(channelsForQuery, existingEpgData, windowStart, windowEnd, true)
                val queryTime = TimeProvider.currentTimeMillis - queryStartTime
                existingEpgData.putAll(epgMap)
                
                // Initialize empty EPG for any channel that didn't load data
                channelsNeedingLoad.forEach { channel ->
                    if (!existingEpgData.containsKey(channel.streamId)) {
                        existingEpgData[channel.streamId] = emptyList()
                    }
                }
                
                val updateStartTime = TimeProvider.currentTimeMillis
                // This write replaces channelEpgData with this coroutine's map and keeps every
                // other field as it is at this moment.
                _uiState.value = _uiState.value.copy(channelEpgData = existingEpgData.toMap())
                val updateTime = TimeProvider.currentTimeMillis - updateStartTime
                val asyncLoadTime = TimeProvider.currentTimeMillis - asyncLoadStartTime
                val totalNavTime = TimeProvider.currentTimeMillis - firstScreenStartTime
                
                android.util.Log.d("HomePerf", "GROUP_NAV: category=${newSelected.categoryName}, requested=${channelsNeedingLoad.size}, loaded=${channelsForQuery.size}, query=${queryTime}ms, update=${updateTime}ms, total=${asyncLoadTime}ms, nav_total=${totalNavTime}ms")
            }
        } else {
            // No cached channels for this category
            populateChannelsForCategory(newSelected)
        }
    }

    
    /**
     * Commit group selection and return to the guide timeline.
     */
    fun commitGroupSelection() {
        _uiState.value = _uiState.value.copy(
            navigationMode = NavigationMode.GUIDE,
            focusArea = FocusArea.TIMELINE
        )
    }
    
    /**
     * Main Menu Navigation Methods
     */
    fun navigateMainMenuUp() {
        // The highlight moves over HomeTab in declaration order and wraps, starting from the
        // highlighted tab or else the selected one. If the start is not found, indexOf gives -1
        // and moving up lands on the last tab.
        val tabs = HomeTab.values()
        val currentTab = _uiState.value.highlightedTab ?: _uiState.value.selectedTab
        val currentIndex = tabs.indexOf(currentTab)
        val newIndex = if (currentIndex > 0) currentIndex - 1 else tabs.size - 1
        _uiState.value = _uiState.value.copy(
            highlightedTab = tabs[newIndex]
        )
    }
    
    fun navigateMainMenuDown() {
        // Moving down from the last tab wraps to index 0, and a start of -1 also lands on 0.
        val tabs = HomeTab.values()
        val currentTab = _uiState.value.highlightedTab ?: _uiState.value.selectedTab
        val currentIndex = tabs.indexOf(currentTab)
        val newIndex = if (currentIndex < tabs.size - 1) currentIndex + 1 else 0
        _uiState.value = _uiState.value.copy(
            highlightedTab = tabs[newIndex]
        )
    }
    

    
    /**
     * Commit main menu selection and move to Guide mode
     */
    fun commitMainMenuSelection() {
        // With no highlighted tab nothing happens; otherwise the highlight becomes the selection
        // and is then cleared.
        val highlightedTab = _uiState.value.highlightedTab
        if (highlightedTab != null) {
            _uiState.value = _uiState.value.copy(
                selectedTab = highlightedTab,
                navigationMode = NavigationMode.GUIDE,
                highlightedTab = null,
                focusArea = FocusArea.TIMELINE
            )
            when (highlightedTab) {
                HomeTab.VOD -> setVodFilter(VodFilter.ALL)
                else -> { }
            }
        }
    }

    fun setFocusArea(focusArea: FocusArea) {
        val oldState = _uiState.value
        val newState = oldState.copy(focusArea = focusArea)
        if (oldState != newState) {
            _uiState.value = newState
        }
    }

    /**
     * Returning to the guide puts focus on the channel list, whereas the other mode changes here
     * focus the timeline.
     */
    fun resetToGuideMode() {
        val oldState = _uiState.value
        val newState = oldState.copy(
            navigationMode = NavigationMode.GUIDE,
            focusArea = FocusArea.CHANNELS
        )
        if (oldState != newState) {
            _uiState.value = newState
        }
    }

    fun markResumeFocusChannel(channelId: String?) {
        val oldState = _uiState.value
        val newState = oldState.copy(resumeFocusChannelId = channelId)
        if (oldState != newState) {
            _uiState.value = newState
        }
    }

    /**
     * Clears the resume id only when no id is passed or the passed id matches. For example, with
     * "7" stored, consume("9") keeps it, while consume("7") or consume() clears it.
     */
    fun consumeResumeFocusChannel(channelId: String? = null) {
        val currentResumeId = _uiState.value.resumeFocusChannelId
        if (currentResumeId == null || (channelId != null && currentResumeId != channelId)) return
        val oldState = _uiState.value
        val newState = oldState.copy(resumeFocusChannelId = null)
        if (oldState != newState) {
            _uiState.value = newState
        }
    }
    
    // Latest stop time among all loaded EPG entries, or null if there are none
    private fun maxEpgEnd(): Long? =
        _uiState.value.channelEpgData.values.flatten().maxOfOrNull { it.stopTimestamp }


    /**
     * The clock job has two children: one collects timelineTicks through TimelineClockCollector,
     * and one writes currentTime from timelineTicker. Cancelling timelineClockJob stops both, and
     * a restart cancels the old clock first.
     */
    private fun startTimelineClock() {
        timelineClockJob?.cancel()
        timelineClockJob = viewModelScope.launch {
            // The visible window follows "now" at each half-hour boundary.
            launch { flow { timelineTicks() }.collect(TimelineClockCollector(this@HomeViewModel)) }
            timelineTicker().collect { currentTime ->
                val oldState = _uiState.value
                val newState = oldState.copy(currentTime = currentTime)
                if (oldState != newState) {
                    _uiState.value = newState
                }
            }
        }
    }

    private fun stopTimelineClock() {
        timelineClockJob?.cancel()
        timelineClockJob = null
    }

    /**
     * Emits the current time in seconds as soon as it is collected, then every ten seconds until
     * cancelled.
     */
    private fun timelineTicker(): Flow<Long> = flow {
        while (true) {
            emit(TimeProvider.getCurrentTimeSeconds())
            delay(10_000)
        }
    }
    
    /**
     * Seeds the highlight from the selected tab only when nothing is highlighted, so an existing
     * highlight is kept.
     */
    fun initializeHighlightedTab() {
        // Only set default if no highlighted tab is set
        if (_uiState.value.highlightedTab == null) {
            val currentSelected = _uiState.value.selectedTab
            val oldState = _uiState.value
            val newState = oldState.copy(highlightedTab = currentSelected)
            if (oldState != newState) {
                _uiState.value = newState
            }
        }
    }
    
    /**
     * Update the currently focused channel
     */
    fun setFocusedChannel(channel: LiveStreamEntity?) {
        // Only update if the channel is actually different
        if (_uiState.value.focusedChannel?.streamId == channel?.streamId) {
            // The comparison is by streamId, so a new instance of the same channel is not stored;
            // going from null to null also returns here.
            return
        }
        
        val oldState = _uiState.value
        val newState = oldState.copy(focusedChannel = channel)
        if (oldState != newState) {
            _uiState.value = newState
        }
    }
    
    /**
     * Update the currently focused program together with its channel
     */
    fun setFocusedProgram(channel: LiveStreamEntity, program: EpgEntryEntity?) {
        val currentProgram = _uiState.value.focusedProgram
        val currentChannelId = _uiState.value.focusedProgramChannelId
        // The program counts as changed when its id or its channel differs, e.g. the same program
        // id on another channel still updates. focusedProgramChannelId is null whenever program is
        // null.
        val isDifferentProgram = (currentProgram?.id != program?.id || currentChannelId != channel.streamId)
        
        if (isDifferentProgram) {
            val oldState = _uiState.value
            val newState = oldState.copy(
                focusedChannel = channel,
                focusedProgram = program,
                focusedProgramChannelId = if (program != null) channel.streamId else null
            )
            if (oldState != newState) {
                _uiState.value = newState
            }
        }
    }
    
    /**
     * Update the visible time range in the EPG grid and trigger re-fetch
     */
    fun updateVisibleTimeRange(startTime: Long, endTime: Long) {
        val oldState = _uiState.value
        val newState = oldState.copy(
            visibleTimeStart = startTime,
            visibleTimeEnd = endTime
        )
        if (oldState != newState) {
            _uiState.value = newState
        }
        
        // Re-subscribes only when ids were subscribed before. Clearing lastSubscribedTimeRange
        // defeats the early return, so the request goes through even if the computed window comes
        // out the same.
        if (lastSubscribedStreamIds != null) {
            // Cancel existing subscription and re-subscribe with the new time range
            cancelJob(epgFlowSubscriptionJob)
            epgFlowSubscriptionJob = null
            lastSubscribedTimeRange = null
            
            // Re-subscribe with the new time range from the updated state
            requestEpgForVisibleChannels(lastSubscribedStreamIds!!.toList())
        }
    }

    /**
     * Reflect whether the TV guide timeline is visible to drive timeline clock updates
     */
    fun setTimelineVisible(visible: Boolean) {
        // Repeated calls with the same value do nothing, so the clock is not restarted by a second
        // true.
        if (isTimelineVisible != visible) {
            isTimelineVisible = visible
            if (visible) {
                startTimelineClock()
            } else {
                stopTimelineClock()
            }
        }
    }
    
    /**
     * Search for a channel by ID across all categories
     */
    private suspend fun findChannelById(channelId: String?): Pair<LiveCategoryEntity, LiveStreamEntity>? {
        // Searches the selected category first, then the rest in list order, reading the first
        // emission of each category flow. A failing category is logged and skipped. Null is
        // returned when no category contains the id or when there are no categories.
        val currentCategories = _uiState.value.categories
        if (currentCategories.isEmpty()) return null
        
        // Search through all categories, starting with the current category
        val currentCategory = _uiState.value.selectedCategory
        val searchCategories = if (currentCategory != null) {
            listOf(currentCategory) + currentCategories.filter { it.categoryId != currentCategory.categoryId }
        } else {
            currentCategories
        }
        
        for (category in searchCategories) {
            try {
                val categoryChannels = playlistRepository.getLiveStreamsByCategory(category.categoryId).firstOrNull()
                val channel = categoryChannels?.find { it.streamId == channelId }
                if (channel != null) {
                    return category to channel
                }
            } catch (e: Exception) {
                Log.w("HomeViewModel", "Error searching category ${category.categoryName}", e)
            }
        }
        
        return null
    }
    
    /**
     * Resume a specific channel
     */
    fun resumeChannel(channelId: String): Boolean {
        Log.d("HomeViewModel", "Attempting to resume channel: $channelId")
        
        // First check if channel is in current category
        val currentChannels = _uiState.value.channels
        val channelToResume = currentChannels.find { it.streamId == channelId }
        
        // A channel in the current list is selected synchronously and true is returned. Otherwise
        // the search runs on IO and false is returned at once, even if that search later finds and
        // resumes the channel.
        if (channelToResume != null) {
            Log.d("HomeViewModel", "Found channel in current category: ${channelToResume.name}")
            updateChannelSelection(channelToResume, channelId)
            return true
        }
        
        // Channel not in current category - search other categories asynchronously
        viewModelScope.launch(Dispatchers.IO) {
            resumeChannelInOtherCategories(channelId)
        }
        
        // Return false since the search in other categories runs asynchronously
        return false
    }
    

    // ===== PUBLIC API - Channel/Category Navigation =====

    /**
     * Select the given channel for playing and preview in the guide.
     */
    fun updateChannelSelection(channel: LiveStreamEntity, resumeChannelId: String? = null) {
        // Makes the channel both playing and previewed, leaves fullscreen and sets the resume id
        // to the argument, so calling this without one clears any stored resume id.
        val oldState = _uiState.value
        val newState = oldState.copy(
            navigationMode = NavigationMode.GUIDE,
            playingChannel = channel,
            previewChannel = channel,
            isFullscreen = false,
            focusArea = FocusArea.CHANNELS,
            resumeFocusChannelId = resumeChannelId
        )
        if (oldState != newState) {
            _uiState.value = newState
        }
    }

    /**
     * Resume a channel found in other categories.
     */
    private suspend fun resumeChannelInOtherCategories(channelId: String) {
        android.util.Log.d("HomeViewModel", "Searching for channel $channelId across all categories")

        val result = findChannelById(channelId)
        if (result == null) {
            android.util.Log.d("HomeViewModel", "Channel not found in any category: $channelId")
            return
        }

        val (category, channel) = result
        android.util.Log.d(
            "HomeViewModel",
            "Found channel in category ${category.categoryName}: ${channel.name}"
        )
        // The found channel is applied on Main through resumeChannelInCategory, because the search
        // itself ran on IO.
        withContext(Dispatchers.Main) {
            resumeChannelInCategory(channel, channelId, category)
        }
    }

    // ===== INTERNAL LOGIC =====

    /**
     * Warmup for resumed channel - eagerly loads target category + neighbors.
     */
    private fun startWarmupForResumedChannel() {
        // Waits for a category list, picks the last played channel's category or else the first
        // one, selects it, then loads EPG for it and its direct neighbours. For example, with five
        // categories the warmup list is [c0, c1] for a target at index 0 and [c1, c2, c3] for a
        // target at index 2.
        warmupJob = launchCoordinatedJob(
            currentJob = warmupJob,
            setter = { warmupJob = it }
        ) {
            try {
                val warmupStartTime = com.elvodex.tv.util.TimeProvider.getCurrentTimeMillis()
                // first suspends until categoriesNotEmpty accepts a list and throws if the flow
                // ends without one; the outer catch logs that case.
                val categories = playlistRepository.liveCategories.first { categoriesNotEmpty(it) }

                // Find target category (resumed channel or first)
                val resumedCategory = lastPlayedChannelDataStore.getLastPlayedChannelId()?.let { chanId ->
                    val channel = playlistRepository.getStreamById(chanId)
                    // A stored id that no longer resolves to a stream, or whose category is not in
                    // the list, falls back to the first category.
                    channel?.let { categories.find { cat -> cat.categoryId == it.categoryId } }
                }
                val targetCategory = resumedCategory ?: categories.firstOrNull()

                if (targetCategory == null) {
                    android.util.Log.d("HomeViewModel", "Warmup: No categories available, skipping")
                    return@launchCoordinatedJob
                }

                android.util.Log.d("HomeViewModel", "Warmup: Targeting category ${targetCategory.categoryName} (resumed: ${resumedCategory != null})")

                // Select the target category unless it is already selected
                if (_uiState.value.selectedCategory?.categoryId != targetCategory.categoryId) {
                    // When the target is already selected, selection is left alone and the
                    // neighbour loading below still runs.
                    onCategorySelected(targetCategory)
                }

                // Build warmup list: target + neighbors
                val targetIndex = categories.indexOf(targetCategory)
                val warmupList = mutableListOf<LiveCategoryEntity>()

                // Add previous category
                if (targetIndex > 0) warmupList.add(categories[targetIndex - 1])

                // Add target category (what user will see)
                warmupList.add(targetCategory)

                // Add next category
                if (targetIndex < categories.size - 1) warmupList.add(categories[targetIndex + 1])

                android.util.Log.d("HomeViewModel", "Warmup: Preloading ${warmupList.size} categories (target + neighbors)")

                // Load all categories in warmup list
                warmupList.forEachIndexed { _, category ->
                    try {
                        val channels = playlistRepository.getLiveStreamsByCategory(category.categoryId)
                            .firstOrNull() ?: emptyList()

                        if (channels.isNotEmpty()) {
                            val isTarget = category.categoryId == targetCategory.categoryId
                            android.util.Log.d("HomeViewModel", "Warmup: Loading ${channels.size} channels for category ${category.categoryName} (target: $isTarget)")
                            // populateEpgDataForChannels stores its job in epgLoadJob, so each
                            // call here cancels the previous category's load if it is still
                            // running; only the call for the last category in the list is never
                            // cancelled by this loop.
                            populateEpgDataForChannels(channels)
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("HomeViewModel", "Warmup: Failed to load channels for category ${category.categoryName}", e)
                    }
                }

                val warmupDuration = com.elvodex.tv.util.TimeProvider.getCurrentTimeMillis() - warmupStartTime
                android.util.Log.d("HomeViewModel", "Warmup: Completed in ${warmupDuration}ms for ${warmupList.size} categories")
            } catch (e: Exception) {
                android.util.Log.w("HomeViewModel", "Warmup: Failed to start warmup", e)
            }
        }
    }

    /**
     * The VOD and series loader runs on IO as a child of this coroutine. Alongside it, the latest
     * VOD and series category lists are combined through zipCategories and passed to
     * VodRowsCollector each time either flow emits, once both have emitted.
     */
    private fun populateVodAndSeriesData() {
        viewModelScope.launch {
            launch(Dispatchers.IO) {
                populateVodAndSeries(this@HomeViewModel)
            }
            combine(
                playlistRepository.vodCategories,
                playlistRepository.seriesCategories,
                ::zipCategories
            ).collect(VodRowsCollector(this@HomeViewModel))
        }
    }

    /**
     * Each mapping makes one getVodInfo call. Duration comes from durationSeconds when present and
     * from parsing the duration text otherwise, and minutes are truncated, e.g. 5430 seconds gives
     * 90. The poster prefers the info cover over the stream icon.
     */
    internal suspend fun mapVodStreamToItem(
        stream: VodStreamEntity,
        category: VodCategoryEntity
    ): VodItem {
        val info = playlistRepository.getVodInfo(stream.streamId)
        val durationSeconds = info?.durationSeconds ?: parseDurationSeconds(info?.duration)
        return VodItem(
            id = stream.streamId,
            title = stream.name,
            year = info?.releaseDate,
            category = category.categoryName,
            posterUrl = info?.coverUrl ?: stream.streamIcon,
            backdropUrl = info?.backdropUrl,
            durationMinutes = durationSeconds?.let { (it / 60).toInt() },
            description = info?.plot,
            type = VodType.MOVIE
        )
    }

    internal suspend fun mapSeriesStreamToItem(
        stream: SeriesStreamEntity,
        category: SeriesCategoryEntity
    ): VodItem {
        // Year, poster and description prefer the series info and fall back to the stream, and the
        // backdrop falls back to the poster. Runtime must parse as a whole number, so "45" gives
        // 45 while "45 min" gives null.
        val info = playlistRepository.getSeriesInfo(stream.seriesId)
        val posterUrl = info?.coverUrl ?: stream.cover
        val backdropUrl = info?.backdropUrl ?: posterUrl
        return VodItem(
            id = stream.seriesId,
            title = stream.name,
            year = info?.releaseDate ?: stream.releaseDate,
            category = category.categoryName,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            durationMinutes = stream.episodeRunTime?.toIntOrNull(),
            description = info?.plot ?: stream.plot,
            type = VodType.SERIES
        )
    }

    // Accepts "ss", "mm:ss" or "hh:mm:ss"; segments that aren't numbers are skipped.
    private fun parseDurationSeconds(duration: String?): Long? {
        if (duration.isNullOrBlank()) return null
        // Examples: "01:30:15" gives 3600 + 1800 + 15 = 5415, "90:00" gives 5400 and "45" gives
        // 45. Because non-numeric segments are dropped before counting, "1:xx:30" becomes [1, 30]
        // and reads as 90 seconds, and four or more numeric parts return only the first.
        val parts = duration.split(":").mapNotNull { it.trim().toLongOrNull() }
        if (parts.isEmpty()) return null
        return when (parts.size) {
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            2 -> parts[0] * 60 + parts[1]
            else -> parts.firstOrNull()
        }
    }
}
