package com.elvodex.tv.ui.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull

class HomeViewModel(
    private val playlistRepository: PlaylistRepository,
    private val epgRepository: EpgRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())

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

        // Copies the caller's map so merging never changes it; a null map starts from empty.
        val updatedData = existingData?.toMutableMap() ?: mutableMapOf()

        // Build channel -> epgChannelId map
        val channelEpgIds = channels
            .mapNotNull { ch -> ch.epgChannelId?.takeIf { it.isNotEmpty() }?.let { ch.streamId to it } }
            .toMap()

        // Channels with a null or empty epgChannelId skip the query but still get an empty entry
        // below.
        if (channelEpgIds.isNotEmpty()) {
            try {
                // Single batched query for all distinct EPG ids
                val perfStart = TimeProvider.currentTimeMillis
                // Each distinct EPG id is queried once, so streams sharing one id receive the same
                // programs.
                val programsByEpgId = epgRepository.getProgramsForChannelsTimeRange(
                    epgChannelIds = channelEpgIds.values.distinct(),
                    startTime = rangeStart,
                    endTime = rangeEnd
                )
                val queryTime = TimeProvider.currentTimeMillis - perfStart
                // Only queries slower than 100 ms are logged.
                if (queryTime > 100) {
                    Log.d("HomePerf", "DB_QUERY: channels=${channelEpgIds.size}, epgIds=${channelEpgIds.values.distinct().size}, time=${queryTime}ms, range=${(rangeEnd - rangeStart) / 3600}h")
                }

                // Map results back to streamIds
                for ((streamId, epgChannelId) in channelEpgIds) {
                    // Existing programs come first, so on a duplicate id distinctBy keeps the
                    // existing entry. For example, existing [A@10:00] plus new [A'@10:00, B@11:00]
                    // with A and A' sharing an id gives [A, B].
                    val existingPrograms = updatedData[streamId] ?: emptyList()
                    val newPrograms = programsByEpgId[epgChannelId] ?: emptyList()

                    // Merge with existing, deduplicate by program ID
                    val mergedPrograms = (existingPrograms + newPrograms)
                        .distinctBy { it.id }
                        .sortedBy { it.startTime }

                    updatedData[streamId] = mergedPrograms

                    // Cache the merged programs for this channel
                    if (enableCaching && mergedPrograms.isNotEmpty()) {
                        // Channels whose merged list is empty are never cached.
                        cachePrograms(streamId, mergedPrograms, rangeStart, rangeEnd)
                    }
                }
            } catch (e: Exception) {
                // A failure is only logged. Channels merged before it keep their new lists, the
                // rest keep their prior data, and every channel still gets an entry below.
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
        // Takes only the first emission of the flow; a flow that completes without emitting yields
        // an empty list.
        return playlistRepository.getLiveStreamsByCategory(categoryId).firstOrNull() ?: emptyList()
    }

    /**
     * When current category is empty, pick a sensible fallback category and load it.
     * Loads the first category that has streams; if none has any, selects the first
     * category other than the current one with no channels.
     */
    private suspend fun fallbackToFirstNonEmptyCategory(currentCategory: LiveCategoryEntity) {
        val categories = _uiState.value.categories
        // With no categories, or only the current one, the state stays unchanged.
        if (categories.isEmpty()) return

        // Category used when no category has streams
        val alternative = categories.firstOrNull { it.categoryId != currentCategory.categoryId } ?: return

        // Find the first non-empty category and load it
        var fallbackCategory: LiveCategoryEntity? = null
        var fallbackChannels: List<LiveStreamEntity> = emptyList()
        // Categories, including the current one, are fetched one at a time in list order until one
        // has streams.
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

        // The state is written on the main dispatcher; the selected channel is null when no
        // category had streams.
        withContext(Dispatchers.Main) {
            _uiState.value = _uiState.value.copy(
                selectedCategory = categoryToUse,
                categoryChannels = fallbackChannels,
                selectedChannel = fallbackChannels.firstOrNull()
            )
        }

        // EPG loading is skipped when the fallback category has no channels.
        if (fallbackChannels.isNotEmpty()) {
            populateEpgDataForChannels(fallbackChannels)
        }
    }

    /**
     * A null resumeId keeps the previous resumeFocusChannelId.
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
        // The state is assigned only when the copy differs.
        if (previousState != newState) {
            _uiState.value = newState
        }
    }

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
            runPreviewPlayerInit(channel)
        }
    }

    fun navigateLeft() {
        val state = _uiState.value
        val newState = when (state.navigationMode) {
            NavigationMode.GUIDE -> {
                // Move to GROUPS mode and preselect a category.
                val categories = state.categories
                // The current category is kept; the first category is used only when none is
                // selected.
                val categoryToSelect = state.selectedCategory ?: categories.firstOrNull()

                // Load channels for the category if none was selected yet
                if (categoryToSelect != null && state.selectedCategory == null) {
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
            // Returning the same state leaves it unassigned.
            NavigationMode.MAIN_MENU -> {
                // Do nothing - stay in menu
                state
            }
        }
        if (state != newState) {
            _uiState.value = newState
        }
    }

}
