package com.elvodex.tv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val playlistRepository: PlaylistRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    private var epgFlowSubscriptionJob: Job? = null
    private var lastSubscribedStreamIds: Set<String>? = null
    private var lastSubscribedTimeRange: Pair<Long, Long>? = null
    private var timelineClockJob: Job? = null
    private var isTimelineVisible = false
    
    fun setFocusArea(focusArea: FocusArea) {
        val s = _uiState.value
        val newState = s.copy(focusArea = focusArea)
        if (s != newState) {
            _uiState.value = newState
        }
    }

    fun resetToGuideMode() {
        val s = _uiState.value
        val newState = s.copy(
            navigationMode = NavigationMode.GUIDE,
            focusArea = FocusArea.CHANNELS
        )
        if (s != newState) {
            _uiState.value = newState
        }
    }

    fun markResumeFocusChannel(channelId: String?) {
        val s = _uiState.value
        val newState = s.copy(resumeFocusChannelId = channelId)
        if (s != newState) {
            _uiState.value = newState
        }
    }

    fun consumeResumeFocusChannel(channelId: String? = null) {
        val currentResumeId = _uiState.value.resumeFocusChannelId
        // With no channelId any pending resume id is consumed; with one, only a matching id is, so
        // a stale call cannot clear a newer target.
        if (currentResumeId == null || (channelId != null && currentResumeId != channelId)) return
        val s = _uiState.value
        val newState = s.copy(resumeFocusChannelId = null)
        if (s != newState) {
            _uiState.value = newState
        }
    }
    
    // Latest stop time among all loaded EPG entries, or null if there are none
    private fun maxEpgEnd(): Long? =
        _uiState.value.channelEpgData.values.flatten().maxOfOrNull { it.stopTimestamp }


    private fun startTimelineClock() {
        // Cancelling first keeps at most one ticker writing currentTime.
        timelineClockJob?.cancel()
        timelineClockJob = viewModelScope.launch {
            timelineTicker().collect { currentTime ->
                val s = _uiState.value
                val newState = s.copy(currentTime = currentTime)
                if (s != newState) {
                    _uiState.value = newState
                }
            }
        }
    }

    private fun stopTimelineClock() {
        timelineClockJob?.cancel()
        timelineClockJob = null
    }

    private fun timelineTicker(): Flow<Long> = flow {
        while (true) {
            // The first tick is immediate, then one every 10 seconds until cancelled, so the clock
            // is at most 10 s behind.
            emit(System.currentTimeMillis())
            delay(10_000)
        }
    }
    
    fun initializeHighlightedTab() {
        // Only set default if no highlighted tab is set
        if (_uiState.value.highlightedTab == null) {
            // selectedTab may itself be null, in which case highlightedTab stays null.
            val currentSelected = _uiState.value.selectedTab
            val s1 = _uiState.value
            val newState = s1.copy(highlightedTab = currentSelected)
            if (s1 != newState) {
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
            return
        }
        
        val s = _uiState.value
        val newState = s.copy(focusedChannel = channel)
        if (s != newState) {
            _uiState.value = newState
        }
    }
    
    /**
     * Update the currently focused program together with its channel
     */
    fun setFocusedProgram(channel: LiveStreamEntity, program: EpgEntryEntity?) {
        val currentProgram = _uiState.value.focusedProgram
        val currentChannelId = _uiState.value.focusedProgramChannelId
        // A program counts as changed when its id or its channel differs, so the same program id
        // on another channel still updates focus.
        val isDifferentProgram = (currentProgram?.id != program?.id || currentChannelId != channel.streamId)
        
        if (isDifferentProgram) {
            val s = _uiState.value
            val newState = s.copy(
                focusedChannel = channel,
                focusedProgram = program,
                focusedProgramChannelId = if (program != null) channel.streamId else null
            )
            if (s != newState) {
                _uiState.value = newState
            }
        }
    }
    
    /**
     * Update the visible time range in the EPG grid and trigger re-fetch
     */
    fun updateVisibleTimeRange(startTime: Long, endTime: Long) {
        val s = _uiState.value
        val newState = s.copy(
            visibleStartTime = startTime,
            visibleEndTime = endTime
        )
        if (s != newState) {
            _uiState.value = newState
        }
        
        // Only re-subscribe when channels were subscribed before, so a scroll before any EPG
        // request starts no fetch.
        if (lastSubscribedStreamIds != null) {
            // Cancel existing subscription and re-subscribe with the new time range
            cancelJob(epgFlowSubscriptionJob)
            epgFlowSubscriptionJob = null
            // Clearing the stored range lets the request below go ahead even if it would otherwise
            // match the last subscription; the new range comes from the state written above.
            lastSubscribedTimeRange = null
            
            // Re-subscribe with the new time range from the updated state
            requestEpgForVisibleChannels(lastSubscribedStreamIds!!.toList())
        }
    }

    /**
     * Reflect whether the TV guide timeline is visible to drive timeline clock updates
     */
    fun setTimelineVisible(visible: Boolean) {
        // Repeating the same visibility neither restarts nor stops the clock.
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
        val currentCategories = _uiState.value.categories
        // Without categories there is nothing to search, so no repository call is made.
        if (currentCategories.isEmpty()) return null
        
        // Search through all categories, starting with the current category
        val currentCategory = _uiState.value.selectedCategory
        val searchCategories = if (currentCategory != null) {
            // The selected category is searched first and dropped from the rest, so it is never
            // queried twice.
            listOf(currentCategory) + currentCategories.filter { it.categoryId != currentCategory.categoryId }
        } else {
            currentCategories
        }
        
        for (category in searchCategories) {
            try {
                // firstOrNull takes one emission of the category's stream list rather than keeping
                // a collector open.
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
    
}
