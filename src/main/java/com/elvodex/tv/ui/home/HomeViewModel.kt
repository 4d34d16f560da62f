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

class HomeViewModel(
    private val playlistRepository: PlaylistRepository,
    private val epgRepository: EpgRepository,
    private val imageRepository: ImageRepository,
    private val authRepository: AuthRepository,
    private val playerPreferencesDataStore: PlayerPreferencesDataStore,
    private val lastPlayedChannelDataStore: LastPlayedChannelDataStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val epgCache = ConcurrentHashMap<String, EpgCacheEntry>()

    private var channelLoadJob: Job? = null
    private var epgLoadJob: Job? = null
    private var extendRangeJob: Job? = null
    private var playlistRefreshJob: Job? = null
    private var epgFlowSubscriptionJob: Job? = null
    private var timelineClockJob: Job? = null

    private var isTimelineVisible = false

    private val initialEpgBatchSize = 15
    private val backgroundBatchSize = 10

    private val supervisorJob = SupervisorJob()
    private val coordinatedScope = CoroutineScope(Dispatchers.Main + supervisorJob)

    private val refreshDebounceMs = 5000L
    private val epgRangeUpdateThrottleMs = 1000L

    @Volatile
    private var lastEpgRefreshMs = 0L
    @Volatile
    private var lastPlaylistRefreshMs = 0L
    private var lastLiveRefreshMs = 0L
    private var lastEpgRangeUpdateMs = 0L

    private var lastSubscribedStreamIds: Set<String>? = null
    private var lastSubscribedTimeRange: Pair<Long, Long>? = null

    // Cache maintenance constants
    private val cacheMaintenanceIntervalMs = 30 * 60 * 1000L // 30 minutes
    private val maxCacheSize = 150 // Maximum cached channel EPG entries
    private val maxCacheAgeMs = 12 * 60 * 60 * 1000L // 12 hours
    /**
     * Equals 120.0 for a maxCacheSize of 150, so maintenance starts once the cache holds more than
     * 120 entries.
     */
    private val cacheMaintenanceThreshold = maxCacheSize * 0.8 // 80% threshold

    private var lastCacheMaintenanceMs = 0L

    private val realtimeStatus = MutableStateFlow(RealtimeStatus.DISCONNECTED)

    private val attemptedOperations = mutableSetOf<String>()

    private var warmupJob: Job? = null

    val previewPlayer = PlayerManager.previewPlayer

    private val playbackPrefs: Flow<PlaybackPreferences> = playerPreferencesDataStore.playbackPreferences

    init {
        populateInitialData()
        populateVodAndSeriesData()
        startWarmupForResumedChannel()

        observeRealtime()

        // Periodic cache maintenance
        viewModelScope.launch {
            // This loop runs until viewModelScope is cancelled, waking once per maintenance
            // interval.
            while (true) {
                delay(cacheMaintenanceIntervalMs)

                val currentTime = TimeProvider.getCurrentTimeMillis()
                // Check if we should perform maintenance
                val shouldMaintain = shouldPerformMaintenance() ||
                        currentTime - lastCacheMaintenanceMs >= cacheMaintenanceIntervalMs

                if (shouldMaintain) {
                    performCacheMaintenance()
                    lastCacheMaintenanceMs = currentTime
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        cancelJob(epgFlowSubscriptionJob)
        // Cancelling supervisorJob stops everything in coordinatedScope; viewModelScope is
        // cancelled by the ViewModel itself.
        supervisorJob.cancel()
    }

    private fun updateState(update: (HomeUiState) -> HomeUiState) {
        val previousState = _uiState.value
        val newState = update(previousState)

        // Only update if state actually changed
        if (previousState != newState) {
            // StateFlow also ignores a value equal to the current one, so this check only skips
            // the assignment.
            _uiState.value = newState
        }
    }

    private fun updateStateFast(update: (HomeUiState) -> HomeUiState) {
        val newState = update(_uiState.value)
        // Even here, StateFlow does not emit a value equal to the current one.
        _uiState.value = newState // Skip comparison when we know it changed
    }

    private fun cancelJob(job: Job?) {
        job?.cancel()
    }

    private fun launchCoordinatedJob(
        currentJob: Job?,
        setter: (Job) -> Unit,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // cancel() does not wait for the old job, so the old and new block can briefly run
        // together.
        currentJob?.cancel()
        // The new job runs on the IO dispatcher and is handed to setter, so the next call can
        // cancel it.
        return viewModelScope.launch(Dispatchers.IO) { block() }.also { setter(it) }
    }

    private fun cachePrograms(streamId: String, programs: List<EpgEntryEntity>, start: Long, end: Long) {
        val existingEntry = epgCache[streamId]

        val mergedPrograms = if (existingEntry != null) {
            // Merge with existing programs, avoiding duplicates
            val combinedPrograms = existingEntry.programs + programs
            // distinctBy keeps the first item for each id, so an already cached program wins over
            // a newly fetched one with the same id.
            combinedPrograms.distinctBy { it.id } // Remove duplicates by program ID
        } else {
            programs
        }

        // The cached range becomes the span of both ranges, e.g. cached 100..200 plus new 300..400
        // is stored as 100..400.
        val mergedStart = minOf(existingEntry?.start ?: start, start)
        val mergedEnd = maxOf(existingEntry?.end ?: end, end)

        // The timestamp is reset on every write, so age expiry and eviction count from the last
        // write, not the last read.
        epgCache[streamId] = EpgCacheEntry(
            programs = mergedPrograms,
            start = mergedStart,
            end = mergedEnd,
            timestamp = TimeProvider.getCurrentTimeMillis()
        )
    }

    private fun performCacheMaintenance() {
        val currentTimeMs = TimeProvider.getCurrentTimeMillis()
        val originalSize = epgCache.size

        // Early return if cache is small and no maintenance needed
        if (originalSize <= cacheMaintenanceThreshold &&
            currentTimeMs - lastCacheMaintenanceMs < cacheMaintenanceIntervalMs) {
            return
        }

        // Only perform operations if really needed
        val needsTimeCleanup = originalSize > cacheMaintenanceThreshold ||
                currentTimeMs - lastCacheMaintenanceMs >= cacheMaintenanceIntervalMs

        if (needsTimeCleanup) {
            // Remove expired entries (older than 12 hours)
            epgCache.entries.removeIf { (_, entry) ->
                currentTimeMs - entry.timestamp > maxCacheAgeMs
            }
        }

        // Only run LRU eviction if we still have too many entries after cleanup
        if (epgCache.size > maxCacheSize) {
            // Entries with the oldest write timestamps go first, e.g. 160 entries left after
            // expiry means the 10 oldest are dropped.
            val entriesToRemove = epgCache.size - maxCacheSize
            // Remove oldest entries using LRU strategy
            epgCache.entries
                .sortedBy { it.value.timestamp }
                .take(entriesToRemove)
                .forEach { epgCache.remove(it.key) }
        }

        lastCacheMaintenanceMs = currentTimeMs
    }

    // Checks whether the cache has grown past the maintenance threshold
    private fun shouldPerformMaintenance(): Boolean {
        // The threshold is 120.0, so the size must be 121 or more.
        return epgCache.size > cacheMaintenanceThreshold.toInt()
    }

    // Runs a cache maintenance pass on demand
    fun performFullCacheMaintenance() {
        performCacheMaintenance()
    }

    private fun getCachedPrograms(streamId: String, start: Long, end: Long): List<EpgEntryEntity>? {
        val entry = epgCache[streamId] ?: return null
        // A hit needs the cached range to cover the whole request; a partial overlap returns null
        // just like a missing entry.
        return if (entry.start <= start && entry.end >= end) entry.programs else null
    }

    private fun populateInitialData() {
        viewModelScope.launch {
            playlistRepository.liveCategories.collect { categories ->
                updateState { currentState ->
                    currentState.copy(categories = categories)
                }
            }
        }
    }

    private fun observeRealtime() {
        viewModelScope.launch {
            playlistRepository.realtimeEvents.collect { event ->
                when (event) {
                    is RealtimeEvent.StatusChange -> {
                        realtimeStatus.value = event.status
                    }
                    is RealtimeEvent.Message -> {
                        handleRealtimeMessage(event)
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun handleRealtimeMessage(event: RealtimeEvent.Message) {
        // Message types not listed here are ignored.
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
}
