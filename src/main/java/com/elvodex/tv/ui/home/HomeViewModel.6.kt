package com.elvodex.tv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.sample

/**
 * Main ViewModel for the home screen.
 */
class HomeViewModel(
    private val playlistRepository: PlaylistRepository,
    private val epgRepository: EpgRepository,
) : ViewModel() {
    private var channelLoadJob: Job? = null
    private var epgFlowSubscriptionJob: Job? = null
    private var epgLoadJob: Job? = null

    // Last EPG subscription, used to skip re-subscribing for an unchanged request
    private var lastSubscribedStreamIds: Set<String>? = null
    private var lastSubscribedTimeRange: Pair<Long, Long>? = null

    private val _uiState = MutableStateFlow(HomeUiState())

    /**
     * Load channels for a category, using the in-memory cache when it already
     * holds streams for the currently selected category.
     */
    private fun populateChannelsForCategory(category: LiveCategoryEntity) {
        val categoryId = category.categoryId
        val cachedStreams = playlistRepository.cacheManager.memoryCache.getLiveStreamsForCategory(categoryId)
        // The cache is used only for the category already selected; any other category loads from
        // the repository.
        if (!cachedStreams.isNullOrEmpty() && _uiState.value.selectedCategory?.categoryId == categoryId) {
            Log.d("HomeViewModel", "Using cached ${cachedStreams.size} streams for category ${category.categoryName}")
            updateUIWithStreams(cachedStreams, category.categoryName, categoryId)
            return
        }

        channelLoadJob =
            launchCoordinatedJob(channelLoadJob, { channelLoadJob = it }) {
                playlistRepository.getLiveStreamsByCategory(categoryId).collect { streams ->
                    updateUIWithStreams(streams, category.categoryName, categoryId)
                }
            }
    }

    /**
     * Subscribe to EPG updates for the channels currently visible in the guide.
     * An empty list cancels the current subscription.
     */
    fun requestEpgForVisibleChannels(streamIds: List<String>) {
        if (streamIds.isEmpty()) {
            // Clearing the last request makes the next non-empty call always subscribe again.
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
                // 10800 seconds is 3 hours; maxOf keeps the start at 0 when the visible start is
                // under 3 hours, e.g. 5000 gives 0.
                maxOf(0L, currentState.visibleTimeStart - 10800L)
            } else {
                val currentTime = TimeProvider.getCurrentTimeSeconds()
                maxOf(0L, currentTime - 10800L)
            }
        // Window ends at the visible end, or 36 hours from now
        val endTime =
            if (currentState.visibleTimeEnd > currentState.visibleTimeStart) {
                currentState.visibleTimeEnd
            } else {
                val currentTime = TimeProvider.getCurrentTimeSeconds()
                // 129600 seconds is 36 hours, so a current time of 1000 gives an end of 130600.
                129600 + currentTime
            }
        val timeRange = startTime to endTime

        // Stream ids are compared as a set, so the same channels in a different order or with
        // duplicates do not resubscribe.
        if (lastSubscribedStreamIds == streamIdsSet && lastSubscribedTimeRange == timeRange) {
            return
        }

        cancelJob(epgFlowSubscriptionJob)
        epgFlowSubscriptionJob =
            launchCoordinatedJob(epgFlowSubscriptionJob, { epgFlowSubscriptionJob = it }) {
                val stateSnapshot = _uiState.value
                val streamIdToEpgId =
                    stateSnapshot.channels
                        .filter { streamIdsSet.contains(it.streamId) }
                        .mapNotNull { channel ->
                            val epgId = channel.epgChannelId
                            // Streams without an EPG channel id are left out of the subscription.
                            if (epgId != null) channel.streamId to epgId else null
                        }.toMap()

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

                val epgChannelIds = streamIdToEpgId.values.distinct()
                // Several streams can share one EPG channel id
                val epgIdToStreamIds = streamIdToEpgId.entries.groupBy({ it.value }, { it.key })

                epgRepository
                    .observeProgramsForChannelsTimeRange(epgChannelIds, startTime, endTime)
                    .conflate()
                    .sample(250L)
                    .collect { programsByEpgId ->
                        val updatedEpgData = _uiState.value.channelEpgData.toMutableMap()
                        epgIdToStreamIds.forEach { (epgId, ids) ->
                            val programs = programsByEpgId[epgId] ?: emptyList()
                            ids.forEach { streamId -> updatedEpgData[streamId] = programs }
                        }
                        // Requested streams without an EPG id get an empty list, which never
                        // replaces data already present.
                        streamIds.forEach { streamId ->
                            updatedEpgData.putIfAbsent(streamId, emptyList())
                        }
                        val oldState = _uiState.value
                        val newState = oldState.copy(channelEpgData = updatedEpgData.toMap())
                        if (oldState != newState) {
                            _uiState.value = newState
                        }
                    }
            }
        // Recorded only after the job is launched, so a repeat call with the same ids and window
        // returns early above.
        lastSubscribedStreamIds = streamIdsSet
        lastSubscribedTimeRange = timeRange
    }

    /**
     * Load EPG data for channels that have neither EPG data in the UI state
     * nor cached programs.
     */
    private fun populateEpgDataForChannels(channels: List<LiveStreamEntity>) {
        // Copied so the job works on the list as it was at call time.
        val snapshotChannels = channels.toList()
        epgLoadJob =
            launchCoordinatedJob(epgLoadJob, { epgLoadJob = it }) {
                // 3 hours back to 36 hours ahead
                val currentTime = TimeProvider.getCurrentTimeSeconds()
                // Same window as the guide fallback: 3 hours back, 36 hours ahead.
                val startTime = maxOf(0L, currentTime - 10800L)
                val endTime = currentTime + 129600

                val currentState = _uiState.value
                val existingEpgData = currentState.channelEpgData.toMutableMap()

                val channelsNeedingEpg =
                    snapshotChannels.filter { channel ->
                        val existingData = existingEpgData[channel.streamId]
                        // An empty list counts as missing data, so channels marked empty earlier
                        // are checked against the cache again.
                        if (existingData.isNullOrEmpty()) {
                            val cachedPrograms = getCachedPrograms(channel.streamId, startTime, endTime)
                            cachedPrograms.isNullOrEmpty()
                        } else {
                            false
                        }
                    }

                if (channelsNeedingEpg.isEmpty()) {
                    // Must be computed before the putIfAbsent loop below, which gives every
                    // channel a key and would make this always false.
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
}
