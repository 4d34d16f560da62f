package com.elvodex.tv.ui.home

import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.realtime.RealtimeEvent
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.util.JsonParser
import com.elvodex.tv.util.TimeProvider
import com.elvodex.tv.util.getBooleanOrInt
import com.elvodex.tv.util.getJsonObject
import com.elvodex.tv.util.getString
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class HomeViewModel(
    private val playlistRepository: PlaylistRepository
) : ViewModel() {
    private var playlistRefreshJob: Job? = null

        private val _uiState = MutableStateFlow(HomeUiState())
    private fun handleChannelUpdated(raw: String) {
                try {
            val json = JsonParser.parseJsonObject(raw) ?: return
            // A message without an action is handled as an update.
            val action = json.getString("action") ?: "update"
            val data = json.getJsonObject("channel_data")
            val channelId = json.getString("channel_id") ?: data?.getString("id")
            // With no stream_id in channel_data, the channel id stands in for the stream id.
            val streamId = data?.getString("stream_id") ?: channelId
            if (streamId == null) {
                android.util.Log.w("HomeViewModel", "handleChannelUpdated: Missing streamId and channelId")
            } else {
                android.util.Log.d("HomeViewModel", "handleChannelUpdated: action=$action, streamId=$streamId, channelId=$channelId")
                // A channel matches by its stream id, or by the channel id when one is given.
                fun LiveStreamEntity.matches() = this.streamId == streamId || (channelId != null && this.streamId == channelId)
                val nestedCategoryId = data?.getJsonObject("category")?.getString("id")
                // A delete without channel_data has no category, so it is taken from the visible
                // channel being removed; failing that, the selected category is assumed.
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
                            // An update for a channel not in the list is never inserted here; a
                            // throttled refresh reloads the list instead, and the handler returns.
                            val existing = currentChannels.find { it.matches() } ?: run {
                                android.util.Log.d("HomeViewModel", "Channel not found in current category, refreshing: streamId=$streamId")
                                refreshLiveStreamsThrottled()
                                return
                            }
                            val updatedStream = buildUpdatedLiveStream(existing, data, categoryId)

                            android.util.Log.d("HomeViewModel", "Updating channel: ${existing.name} -> ${updatedStream.name} (streamId=$streamId)")
                            // Replaces by the matched entry's own streamId, so a channel found
                            // through channelId is swapped too.
                            currentChannels.map { if (it.streamId == existing.streamId) updatedStream else it }
                        } else {
                            android.util.Log.d("HomeViewModel", "Deleting channel: streamId=$streamId, channelId=$channelId")
                            currentChannels.filter { !it.matches() }
                        }
                        // List equality skips both the state write and the cache write when the
                        // update changed nothing, for example a delete of an absent channel.
                        if (updatedChannels != currentChannels) {

                            // Focus keeps the same channel, now the updated instance, while it is
                            // still listed; otherwise it moves to the first channel, or to null
                            // when the list is empty.
                            val newFocusedChannel = if (currentState.focusedChannel != null) {
                                if (updatedChannels.any { it.streamId == currentState.focusedChannel?.streamId }) {
                                    updatedChannels.find { it.streamId == currentState.focusedChannel?.streamId } ?: currentState.focusedChannel
                                } else {
                                    updatedChannels.firstOrNull()
                                }
                            } else {
                                updatedChannels.firstOrNull()
                            }
                            // The focused program is dropped only when the deleted streamId is the
                            // focused channel's; a delete matched only by channelId keeps it.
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

                            // Keeps the per-category memory cache in step with the list just
                            // shown.
                            playlistRepository.cacheManager.memoryCache.putLiveStreamsForCategory(categoryId, updatedChannels)
                        } else {
                            android.util.Log.d(
                                "HomeViewModel",
                                "Channel update resulted in no changes: streamId=$streamId")
                        }
                    } else {
                        // For a category not on screen only the memory cache is edited; the UI
                        // state is left alone.
                        val cached = playlistRepository.cacheManager.memoryCache.getLiveStreamsForCategory(categoryId).orEmpty()
                        val updatedCached = if (action != "delete") {
                            // Same as the visible case: an unknown channel triggers a refresh
                            // rather than an insert. An uncached category yields an empty list, so
                            // every update there ends in a refresh.
                            val existing = cached.find { it.matches() } ?: run {

                                refreshLiveStreamsThrottled()
                                return
                            }
                            val updatedItem = buildUpdatedLiveStream(existing, data, categoryId)
                            cached.map { if (it.streamId == existing.streamId) updatedItem else it }
                        } else {
                            cached.filter { !it.matches() }
                        }
                        // A delete in an uncached category filters an empty list, so nothing is
                        // written.
                        if (updatedCached != cached) {
                            playlistRepository.cacheManager.memoryCache.putLiveStreamsForCategory(categoryId, updatedCached)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while handling the message is logged and the message is dropped.
            android.util.Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

        private fun buildUpdatedLiveStream(
        existing: LiveStreamEntity?,
        data: JsonObject?,
        categoryId: String
    ): LiveStreamEntity {
        // Without data the existing entry is returned unchanged; the placeholder is built only
        // when there is no existing entry either.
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
        // Stream id precedence is stream_id, then id, then the existing entry's id.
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
        // Fields the payload cannot carry (num, added, directSource, tvArchiveDuration, customSid)
        // come from the existing entry; categoryId always comes from the argument.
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
                            event?.raw?.let { JsonParser.parseJsonObject(it) }
                        val categoryId = if (json != null) {
                            json.getJsonObject("category")?.getString("id")
                        } else {
                            null
                        }

                        // With no category in the payload the id is null, which matches only when
                        // no category is selected.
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
            }
            }
        )
    }

        private fun reloadEpgForVisibleChannels() {
        val channels = _uiState.value.channels
        // Nothing is loaded when no channels are shown.
        if (channels.isNotEmpty()) {
            populateEpgDataForChannels(channels)
        }
    }
}
