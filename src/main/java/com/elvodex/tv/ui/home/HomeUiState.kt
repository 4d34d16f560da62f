/*
 * Holds one immutable snapshot of everything the home screen draws: the tab, navigation and focus,
 * live categories and channels, per-channel program lists, the visible time window, VOD rows,
 * realtime status and playback. Every field has a default, so HomeUiState() builds a complete
 * starting state.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.util.TimeProvider

/**
 * Time defaults run once per construction, and copy() keeps their values rather than reading the
 * clock again. visibleTimeEnd makes its own alignedNow() call and adds 43200, so its gap from
 * visibleTimeStart is 43200 only when both calls return the same value. channelEpgData maps String
 * keys to program lists.
 */
data class HomeUiState(
    val selectedTab: HomeTab = HomeTab.LIVE_TV,
    val navigationMode: NavigationMode = NavigationMode.GUIDE,
    val categories: List<LiveCategoryEntity> = emptyList(),
    val selectedCategory: LiveCategoryEntity? = null,
    val highlightedTab: HomeTab? = null,
    val channels: List<LiveStreamEntity> = emptyList(),
    val selectedChannel: LiveStreamEntity? = null,
    val focusedChannel: LiveStreamEntity? = null,
    val focusedProgram: EpgEntryEntity? = null,
    val focusedProgramChannelId: String? = null,
    val channelEpgData: Map<String, List<EpgEntryEntity>> = emptyMap(),
    val visibleTimeStart: Long = alignedNow(),
    val visibleTimeEnd: Long = 43200 + alignedNow(),
    val focusArea: FocusArea = FocusArea.TIMELINE,
    val resumeFocusChannelId: String? = null,
    val vodRows: List<VodRow> = emptyList(),
    val vodFilter: VodFilter = VodFilter.ALL,
    val realtimeStatus: RealtimeStatus = RealtimeStatus.DISCONNECTED,
    val previewChannel: LiveStreamEntity? = null,
    val playingChannel: LiveStreamEntity? = null,
    val videoError: String? = null,
    val isFullscreen: Boolean = false,
    val currentTime: Long = TimeProvider.getCurrentTimeSeconds()
)
