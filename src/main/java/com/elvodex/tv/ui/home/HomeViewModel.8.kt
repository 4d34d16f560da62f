package com.elvodex.tv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the home screen.
 */
class HomeViewModel(
    private val playlistRepository: PlaylistRepository
) : ViewModel() {
    
    // Home screen UI state
    private val _uiState = MutableStateFlow(HomeUiState())
    
    /**
     * How many channels to load EPG data for right away after switching groups.
     * Remaining EPG loads on demand.
     */
    private val initialEpgBatchSize = 6
    
    // EPG loading state
    private var epgLoadJob: Job? = null
    private var epgFlowSubscriptionJob: Job? = null
    private var lastSubscribedStreamIds: Set<String>? = null
    private var lastSubscribedTimeRange: Pair<Long, Long>? = null
    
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
            // GUIDE is the rightmost mode, so the state is left as is.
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
        _uiState.value = _uiState.value.copy(
            selectedTab = tab,
            navigationMode = NavigationMode.GUIDE,
            focusArea = FocusArea.TIMELINE
        )
        
        // Handle specific tabs
        when (tab) {
            // The VOD filter is reset to ALL every time the VOD tab is chosen.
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
        val navStartTime = TimeProvider.currentTimeMillis
        val currentState = _uiState.value
        val categories = currentState.categories
        if (categories.isEmpty()) return

        val currentSelected = currentState.selectedCategory ?: return
        val currentIndex = categories.indexOf(currentSelected)
        // A selected category that is no longer in the list makes navigation a no-op rather than
        // guessing a position.
        if (currentIndex == -1) return

        // Calculate new group index
        val totalCategories = categories.size
        // Only the sign of offset matters, and the index wraps. With 5 categories, index 4 plus 1
        // gives 0 and index 0 minus 1 gives 4.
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
        // With a single category the wrap lands on the same entry, so nothing is reloaded or
        // reset.
        if (newSelected == currentSelected) return

        val navSetupTime = TimeProvider.currentTimeMillis - navStartTime
        // Logs only when setup took longer than 2 ms.
        if (navSetupTime > 2) {
            android.util.Log.d("HomePerf", "GROUP_NAV_SETUP: category=${newSelected.categoryName}, setup=${navSetupTime}ms")
        }

        // Get channels for the new category from the memory cache
        val allLiveStreams = playlistRepository.cacheManager.memoryCache.getLiveStreamsForCategory(newSelected.categoryId)
        // A cache miss becomes an empty list, which sends this call down the
        // populateChannelsForCategory branch.
        val newChannels = allLiveStreams ?: emptyList()
        
        // Preserve focus if possible, otherwise select first
        val newFocusChannel = currentState.focusedChannel?.let { currentFocus ->
            if (newChannels.any { it.streamId == currentFocus.streamId }) currentFocus else null
        } ?: newChannels.firstOrNull()

        // Cancel pending EPG work
        cancelJob(epgLoadJob)
        // Pending EPG work for the old group is cancelled before the new group is published.
        cancelJob(epgFlowSubscriptionJob)
        epgFlowSubscriptionJob = null
        // These are cleared along with the subscription job whenever the group changes.
        lastSubscribedStreamIds = null
        lastSubscribedTimeRange = null

        // Update the state in a single step
        val stateUpdateStartTime = TimeProvider.currentTimeMillis
        // A single copy updates category, channels and focus together, so collectors never see a
        // mix of old and new group.
        _uiState.value = _uiState.value.copy(
            selectedCategory = newSelected,
            channels = newChannels,
            focusedChannel = newFocusChannel,
            selectedProgram = null  // Clear selected program
        )
        val stateUpdateTime = TimeProvider.currentTimeMillis - stateUpdateStartTime
        if (stateUpdateTime > 2) {
            android.util.Log.d("HomePerf", "GROUP_NAV_STATE: category=${newSelected.categoryName}, time=${stateUpdateTime}ms")
        }

        // Load EPG for the first visible channels in the background
        if (newChannels.isNotEmpty()) {
            val firstScreenStartTime1 = TimeProvider.currentTimeMillis
            val firstScreenChannels = newChannels.take(initialEpgBatchSize)
            // A focus kept from the previous group may sit past the first batch. It is appended,
            // so up to 7 channels are requested (6 plus the focused one).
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
                // The window is now minus 10800 s to now plus 129600 s, in seconds. The start is
                // clamped so it never goes below 0.
                val windowStart = maxOf(0L, now - MAX_PAST_LIMIT)
                val windowEnd = now + (36 * 3600)  // 36 hours ahead
                
                // Check the EPG already in the UI state for requested channels
                val existingEpgData = _uiState.value.channelEpgData.toMutableMap()
                // A channel is queried only if it has no non-empty entry in the UI state and
                // nothing in the unified cache for the window. An empty list still counts as not
                // loaded.
                val channelsForQuery = channelsNeedingLoad.filter { channel ->
                    // Check memory cache first
                    val hasCachedData = !existingEpgData[channel.streamId].isNullOrEmpty()
                    if (hasCachedData) return@filter false
                    
                    // Check unified cache second
                    val hasUnifiedCache = getCachedPrograms(channel.streamId, windowStart, windowEnd).isNotEmpty()
                    !hasUnifiedCache
                }

                // When every requested channel already has data, the state is left untouched and
                // only timing is logged.
                if (channelsForQuery.isEmpty()) {
                    // All channels already cached!
                    val asyncLoadTime = TimeProvider.currentTimeMillis - asyncLoadStartTime
                    val totalNavTime = TimeProvider.currentTimeMillis - firstScreenStartTime1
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
                        // Every requested channel gets a key even when the query returned nothing
                        // for it.
                        existingEpgData[channel.streamId] = emptyList()
                    }
                }
                
                val updateStartTime = TimeProvider.currentTimeMillis
                _uiState.value = _uiState.value.copy(channelEpgData = existingEpgData.toMap())
                val updateTime = TimeProvider.currentTimeMillis - updateStartTime
                val asyncLoadTime = TimeProvider.currentTimeMillis - asyncLoadStartTime
                val totalNavTime = TimeProvider.currentTimeMillis - firstScreenStartTime1
                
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
        val tabs = HomeTab.values()
        // With nothing highlighted, movement starts from the selected tab. Both ends wrap around.
        val currentTab = _uiState.value.highlightedTab ?: _uiState.value.selectedTab
        val currentIndex = tabs.indexOf(currentTab)
        val newIndex = if (currentIndex > 0) currentIndex - 1 else tabs.size - 1
        _uiState.value = _uiState.value.copy(
            highlightedTab = tabs[newIndex]
        )
    }
    
    fun navigateMainMenuDown() {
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
        // Without a highlighted tab, commit does nothing. On commit the highlight is cleared.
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
}
