package com.elvodex.tv.ui.home

import androidx.lifecycle.ViewModel
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

class HomeViewModel(
    private val playlistRepository: PlaylistRepository,
    private val lastPlayedChannelDataStore: LastPlayedChannelDataStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState(
        navigationMode = NavigationMode.GUIDE
    ))

    private var warmupJob: Job? = null  // Target category warmup job

    // ===== PUBLIC API - Channel/Category Navigation =====

    /**
     * Select the given channel for playing and preview in the guide.
     */
    fun updateChannelSelection(channel: LiveStreamEntity, resumeChannelId: String? = null) {
        val oldState = _uiState.value
        // Any selection also leaves fullscreen, moves focus to the channel list and forces guide
        // mode.
        val newState = oldState.copy(
            navigationMode = NavigationMode.GUIDE,
            playingChannel = channel,
            previewChannel = channel,
            isFullscreen = false,
            focusedArea = FocusArea.CHANNELS,
            resumeChannelId = resumeChannelId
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
        // Switch to Main so the category and the channel selection are written in that order on
        // one thread. The guide then shows the category before the channel inside it is selected.
        withContext(Dispatchers.Main) {
            val oldState = _uiState.value
            val newState = oldState.copy(selectedCategory = category)
            if (oldState != newState) {
                _uiState.value = newState
            }
            // The searched id is kept as resumeChannelId, so the state records which resume
            // request led to this selection.
            updateChannelSelection(channel, channelId)
        }
    }

    // ===== INTERNAL LOGIC =====

    /**
     * Warmup for resumed channel - eagerly loads target category + neighbors.
     */
    private fun startWarmupForResumedChannel() {
        warmupJob = launchCoordinatedJob(
            currentJob = warmupJob,
            setter = { warmupJob = it }
        ) {
            try {
                val warmupStartTime = com.elvodex.tv.util.TimeProvider.getCurrentTimeMillis()
                // Suspends until the repository emits a non-empty category list, so the warmup
                // never works from an empty list.
                val categories = playlistRepository.getLiveCategories().first { it.isNotEmpty() }

                // Find target category (resumed channel or first)
                val resumedCategory = lastPlayedChannelDataStore.getLastPlayedChannelId()?.let { chanId ->
                    val channel = playlistRepository.getStreamById(chanId)
                    // If the saved channel no longer exists, or its category is missing from the
                    // list, this yields null and the first category is used instead.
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
                    val oldState = _uiState.value
                    val newState = oldState.copy(selectedCategory = targetCategory)
                    if (oldState != newState) {
                        _uiState.value = newState
                    }
                }

                // Build warmup list: target + neighbors
                val targetIndex = categories.indexOf(targetCategory)
                // Example with 5 categories: target index 0 gives [0, 1], index 2 gives [1, 2, 3],
                // index 4 gives [3, 4].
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
                        // Only the first emission is used. A flow that completes without emitting
                        // gives an empty list, and that category is skipped.
                        val channels = playlistRepository.getLiveStreamsByCategory(category.categoryId)
                            .firstOrNull() ?: emptyList()

                        if (channels.isNotEmpty()) {
                            val isTarget = category.categoryId == targetCategory.categoryId
                            android.util.Log.d("HomeViewModel", "Warmup: Loading ${channels.size} channels for category ${category.categoryName} (target: $isTarget)")
                            populateEpgDataForChannels(channels)
                        }
                    } catch (e: Exception) {
                        // Errors are caught per category, so one failed load does not stop the
                        // remaining neighbors from warming up.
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

}
