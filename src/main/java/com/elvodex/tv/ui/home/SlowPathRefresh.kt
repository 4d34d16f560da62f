/*
 * Maps a realtime event type to repository refreshes for Home. EPG and playlist refreshes are
 * rate-limited by comparing the caller's now against lastEpgRefreshMs and lastPlaylistRefreshMs on
 * the view model, with refreshDebounceMs as the window; the VOD branches have no debounce. Both
 * EPG-related branches end by reloading programme data for the visible channels. vod_item_updated
 * reads an id from the event's raw JSON payload to refresh one item, and refreshes the whole VOD
 * stream list when it cannot find one.
 */
package com.elvodex.tv.ui.home

import android.util.Log
import com.elvodex.tv.data.realtime.RealtimeEvent
import com.elvodex.tv.util.JsonParser
import com.elvodex.tv.util.getString

/**
 * Handles realtime event types that trigger data refreshes. Any type not listed here is ignored.
 */
internal suspend fun HomeViewModel.handleSlowPathRefresh(
        type: String,
        now: Long,
        event: RealtimeEvent.Message?
    ) {
        // now comes from the caller rather than being read here, so every debounce check in one
        // call uses the same instant.
        when (type) {
            "epg_slice_update" -> {
                // The debounce needs strictly more than refreshDebounceMs since the last refresh.
                // With 5000 ms, an event exactly 5000 ms later is skipped. The timestamp is set
                // before the refresh runs, so a refresh that fails still counts toward the window.
                if (now - lastEpgRefreshMs > refreshDebounceMs) {
                    lastEpgRefreshMs = now
                    Log.d("HomeViewModel", "Realtime: Refreshing EPG (epg_slice_update)")
                    epgRepository.refreshEpg()
                } else {
                    Log.d(
                        "HomeViewModel",
                        "Realtime: Skipping EPG refresh (debounced, last refresh ${now -
                                lastEpgRefreshMs}ms ago)"
                    )
                }
                // This runs even when the refresh was skipped, so visible channels reload EPG from
                // what is already stored.
                reloadEpgForVisibleChannels()
            }
            "resync_required" -> {
                // Refresh both playlist and EPG
                if (now - lastPlaylistRefreshMs > refreshDebounceMs) {
                    // The playlist window has its own timestamp, so an epg_slice_update never
                    // delays a playlist refresh. Example with refreshDebounceMs 5000: a resync
                    // 4000 ms after the last playlist refresh is skipped, and one 5001 ms after it
                    // runs.
                    lastPlaylistRefreshMs = now
                    Log.d("HomeViewModel", "Realtime: Refreshing all playlists (resync_required)")
                    playlistRepository.refreshAllPlaylists()
                } else {
                    Log.d(
                        "HomeViewModel",
                        "Realtime: Skipping playlist refresh (debounced, last refresh ${now -
                                lastPlaylistRefreshMs}ms ago)"
                    )
                }
                // This shares lastEpgRefreshMs with epg_slice_update, so either event type
                // debounces the other.
                if (now - lastEpgRefreshMs > refreshDebounceMs) {
                    lastEpgRefreshMs = now
                    Log.d("HomeViewModel", "Realtime: Refreshing EPG (resync_required)")
                    epgRepository.refreshEpg()
                } else {
                    Log.d(
                        "HomeViewModel",
                        "Realtime: Skipping EPG refresh (debounced, last refresh ${now -
                                lastEpgRefreshMs}ms ago)"
                    )
                }
                // Runs whether either refresh above ran or was debounced.
                reloadEpgForVisibleChannels()
            }
            "vod_item_updated" -> {
                // Prefer updating a single item
                val streamId =
                    event?.rawPayload?.let { payload ->
                        try {
                            // The first non-null value among stream_id, vod_id and id wins. A null
                            // payload or a parse failure leaves streamId null.
                            JsonParser.parseJsonObject(payload)?.let { json ->
                                // Support common id fields
                                json.getString("stream_id")
                                    ?: json.getString("vod_id") ?: json.getString("id")
                            }
                        } catch (e: Exception) {
                            Log.w("JsonParser", "JSON parsing operation failed", e)
                            // Returning null here sends the event to the full VOD refresh below
                            // instead of dropping it.
                            null
                        }
                    }
                // Without an id, the code falls back to refreshing every VOD stream.
                if (streamId != null) {
                    Log.d("HomeViewModel", "Realtime: Updating single VOD item streamId=$streamId")
                    // Only the item with this id is refreshed; the rest of the VOD data is not
                    // reloaded.
                    playlistRepository.refreshSingleVodItem(streamId)
                } else {
                    Log.d(
                        "HomeViewModel",
                        "Realtime: Refreshing all VOD streams (payload missing stream_id)"
                    )
                    playlistRepository.refreshVodStreams()
                }
            }
            "vod_category_updated" -> {
                Log.d("HomeViewModel", "Realtime: Refreshing VOD categories")
                // Not debounced, so every category event triggers a refresh.
                playlistRepository.refreshVodCategories()
            }
        }
    }
