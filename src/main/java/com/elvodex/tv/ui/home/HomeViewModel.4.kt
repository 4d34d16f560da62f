package com.elvodex.tv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.util.JsonParser
import com.elvodex.tv.util.getStringArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the TV home screen.
 */
class HomeViewModel(
    private val playlistRepository: PlaylistRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())

    // Jobs for cancellable operations to prevent race conditions
    private var epgLoadJob: Job? = null
    private var epgFlowSubscriptionJob: Job? = null
    private var extendRangeJob: Job? = null

    // Track current subscription state to avoid unnecessary restarts
    private var lastSubscribedStreamIds: Set<String>? = null
    private var lastSubscribedTimeRange: Pair<Long, Long>? = null

    /**
     * Handle a channels reordered message.
     * Reorders the cached/displayed channels based on the provided IDs.
     */
    private fun handleChannelsReordered(argumentsJson: String) {
        try {
            val json = JsonParser.parseJsonObject(argumentsJson) ?: return
            val channelIds = json.getStringArray("channel_ids") ?: return

            // An empty ID list or empty channel list leaves the state untouched.
            if (channelIds.isEmpty()) return

            val currentChannels = _uiState.value.channels
            if (currentChannels.isEmpty()) {
                return
            }

            // Create a map for quick lookup
            val channelMap = currentChannels.associateBy { it.streamId }

            // Reorder the channels based on the provided IDs
            val reorderedChannels = mutableListOf<LiveStreamEntity>()
            // Becomes false when any listed ID has no loaded channel, which forces a state update
            // and a refresh even if the order is unchanged.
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
            // Channels missing from channelIds are kept after the listed ones, in their current
            // order. With current [a, b, c] and ids [c, x, a], the result is [c, a, b] and
            // hasAllChannels is false.
            currentChannels.filterNotTo(reorderedChannels) { it.streamId in processedIds }

            // Only update if the order actually changed or if there are new IDs we don't have
            if (reorderedChannels != currentChannels || !hasAllChannels) {
                // Selection resets to the first reordered channel. The memory cache is then
                // written for the category read from the updated state.
                _uiState.update { it.copy(
                    channels = reorderedChannels,
                    selectedChannel = reorderedChannels.firstOrNull()
                ) }

                // Update the in-memory cache
                _uiState.value.selectedCategory?.categoryId?.let { catId ->
                    playlistRepository.cacheManager.getMemoryCache().putLiveStreamsForCategory(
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
            // Any failure here is logged and the message is dropped.
            Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

    // Track last refresh time to throttle live stream refreshes
    private var lastLiveRefreshMs: Long = 0L
    private val liveRefreshThrottleMs: Long = 5_000L  // 5 second minimum between refreshes

    /**
     * Refresh live streams with throttling; calls within the throttle window are skipped.
     */
    private fun refreshLiveStreamsThrottled() {
        val now = System.currentTimeMillis()
        // The first call always passes because lastLiveRefreshMs starts at 0. With a refresh at t,
        // a call at t+3000 is skipped and one at t+5000 runs.
        if (now - lastLiveRefreshMs < liveRefreshThrottleMs) {
            return
        }
        // The timestamp is set before launching, so the window applies even if the refresh fails.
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
        // Clearing these values ensures a later subscription check cannot match the previous
        // category's streams or time range.
        cancelJob(epgFlowSubscriptionJob)
        epgFlowSubscriptionJob = null
        lastSubscribedStreamIds = null
        lastSubscribedTimeRange = null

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

}
