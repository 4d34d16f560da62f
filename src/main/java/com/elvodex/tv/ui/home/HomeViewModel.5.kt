package com.elvodex.tv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.BuildConfig
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for Home screen with EPG loading via cache.
 */
class HomeViewModel : ViewModel() {
    // Number of channels whose EPG is loaded right away
    private val initialEpgBatchSize: Int
    // Number of channels per background EPG batch
    private val backgroundBatchSize: Int
    private val _uiState = MutableStateFlow(HomeUiState())
    private val attemptedOperations = mutableSetOf<String>()

    /**
     * Updates the UI with streams and loads EPG data for initial batch immediately.
     */
    private fun updateUIWithStreams(streams: List<LiveStreamEntity>, categoryName: String, categoryId: String?) {
        // Safety check: Only update if we're still viewing this category
        val currentSelectedCategory = _uiState.value.selectedCategory
        // The category may have changed while these streams were being fetched, so stale results
        // are dropped. A null categoryId passes only when the selected category is absent or also
        // has a null id.
        if (currentSelectedCategory?.categoryId != categoryId) {
            Log.d("HomeViewModel", "Skipping UI update for category ${categoryName} - category changed to ${currentSelectedCategory?.categoryName}")
            return
        }

        // The mismatch count is logged in debug builds only.
        if (BuildConfig.DEBUG) {
            val mismatchCount = streams.count { it.categoryId != categoryId }
            if (mismatchCount > 0) {
                Log.w("HomeViewModel", "Found $mismatchCount streams with mismatched category ID for $categoryName")
            }
        }

        val playingStreamId = PlayerManager.currentStream.value?.streamId
        // Focus prefers the stream that is playing when it is in this list. Otherwise it falls
        // back to the first stream, or null for an empty list.
        val focusedStream = playingStreamId?.let { id ->
            streams.firstOrNull { it.streamId == id }
        } ?: streams.firstOrNull()

        // Only update state if it actually changed
        val currentState = _uiState.value
        val newState = currentState.copy(
            streams = streams,
            focusedChannel = focusedStream,
            focusedProgram = null
        )
        
        if (currentState != newState) {
            _uiState.value = newState
        }

        if (streams.isNotEmpty()) {
            // Once the category yields streams, the fallback no longer counts as attempted.
            attemptedOperations.remove("category_fallback")
        }

        val initialBatch = streams.take(initialEpgBatchSize)
        // The focused stream is added even when it falls outside the initial batch, so its guide
        // loads right away. It also stays in `remaining`, where the needs-load check skips it if
        // it is already filled.
        val channelsToLoadNow = if (focusedStream != null && !initialBatch.contains(focusedStream)) {
            initialBatch + focusedStream
        } else {
            initialBatch
        }

        if (channelsToLoadNow.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                val startTime = TimeProvider.getCurrentTimeMillis()
                val now = TimeProvider.getCurrentTimeSeconds()
                // For example, with now = 100,000 s the window is 89,200 to 229,600. That is 39
                // hours, and the start is clamped at 0 near the epoch.
                val startOfWindow = maxOf(0, now - (3 * 60 * 60)) // 3 hours ago
                val endOfWindow = now + (36 * 60 * 60) // 36 hours ahead

                val currentMap = _uiState.value.channelEpgData
                val updatedMap = currentMap.toMutableMap()

                val needLoading = channelsToLoadNow.filter { stream ->
                    val existing = updatedMap[stream.streamId]
                    // A channel is queried only when the state map has no programs for it and the
                    // cache has nothing in the window. An empty list counts as missing, so it is
                    // checked again on every pass.
                    val needsLoad = existing.isNullOrEmpty() &&
                        getCachedPrograms(stream.streamId, startOfWindow, endOfWindow).isEmpty()
                    needsLoad
                }

                if (needLoading.isEmpty()) {
                    val totalTime = TimeProvider.getCurrentTimeMillis() - startTime
                    Log.d("HomePerf", "INIT_BATCH: category=${categoryName}, requested=${channelsToLoadNow.size}, loaded=0 (all cached), total=${totalTime}ms")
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

                // Every requested channel ends up with a key, using an empty list when nothing was
                // found.
                for (stream in channelsToLoadNow) {
                    updatedMap.putIfAbsent(stream.streamId, emptyList())
                }

                val updateStartTime = TimeProvider.getCurrentTimeMillis()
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

        // `remaining` holds the streams past the initial batch, in list order.
        val remaining = streams.drop(initialEpgBatchSize)
        if (remaining.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                val startTime = TimeProvider.getCurrentTimeMillis()

                // This runs before the category check, so switching category within 150 ms cancels
                // all background loading.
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

                // For example, 45 remaining channels with a batch size of 20 give batches of 20,
                // 20 and 5.
                val batches = remaining.chunked(backgroundBatchSize)
                var totalLoaded = 0
                var totalQueryTime = 0L
                var totalUpdateTime = 0L

                for ((index, batch) in batches.withIndex()) {
                    val stateCheck = _uiState.value
                    // This is checked only between batches. A batch whose query is already running
                    // still writes its result after a switch.
                    if (stateCheck.selectedCategory?.categoryId != categoryId) {
                        Log.d("HomePerf", "BG_BATCH: category=${categoryName}, cancelled at batch ${index}/${batches.size}")
                        return@launch
                    }

                    val batchStartTime = TimeProvider.getCurrentTimeMillis()
                    // Each batch starts from the latest state map, so entries written by earlier
                    // batches are kept.
                    val currentMap = stateCheck.channelEpgData
                    val updatedMap = currentMap.toMutableMap()

                    val needLoading = batch.filter { stream ->
                        val existing = updatedMap[stream.streamId]
                        val needsLoad = existing.isNullOrEmpty() &&
                            getCachedPrograms(stream.streamId, startOfWindow, endOfWindow).isEmpty()
                        needsLoad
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

                        // This only runs when something in the batch needed loading. A fully
                        // cached batch writes no state at all.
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

                    // Batches are 50 ms apart, with no pause after the last one.
                    if (index < batches.size - 1) {
                        kotlinx.coroutines.delay(50)
                    }
                }

                val totalTime = TimeProvider.getCurrentTimeMillis() - startTime
                Log.d("HomePerf", "BG_BATCH: category=${categoryName}, total batches=${batches.size}, total loaded=${totalLoaded}, total query=${totalQueryTime}ms, total update=${totalUpdateTime}ms, total time=${totalTime}ms")
            }
        }
    }

}
