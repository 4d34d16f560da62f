/*
 * Renders one channel row of the guide grid as a LazyColumn item. The invoke operator takes the
 * item at the given index as a channel, looks up its EPG programs and selection state in the
 * shared HomeUiState, and passes them with the callbacks to ChannelGuideRow. A FocusRequester is
 * added to the caller's map under each stream ID the first time its row composes, so anything
 * holding that map can later focus the row.
 */
package com.elvodex.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity

/** Render one channel row of the guide grid. */
internal class TvGuideSectionItemContent(
    private val items: List<Any?>,
    private val uiState: HomeUiState,
    private val focusRequesters: MutableMap<String, FocusRequester>,
    private val horizontalScrollState: LazyListState,
    private val onChannelSelected: (LiveStreamEntity) -> Unit,
    private val onChannelFocused: (LiveStreamEntity) -> Unit,
    private val onProgramFocused: (LiveStreamEntity, EpgEntryEntity?) -> Unit,
    private val currentTime: Long,
    private val onFocusAreaChanged: (FocusArea) -> Unit,
    private val playingChannelId: String?,
    private val windowPrograms: State<Map<String, EpgEntryEntity?>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at an index reaching this row must be a LiveStreamEntity, or the cast throws.
        val channel = items[index] as LiveStreamEntity
        val streamId = channel.streamId
        // The lookup reruns only when the stream ID or the EPG map changes. A channel with no
        // entry gets an empty list.
        val channelPrograms = remember(streamId, uiState.channelEpgData) {
            uiState.channelEpgData[streamId] ?: emptyList()
        }

        val selectedStreamId = uiState.selectedChannel?.streamId
        val isSelected = remember(streamId, selectedStreamId) {
            selectedStreamId == streamId
        }
        // getOrPut keeps the same requester for a stream ID across recompositions.
        val focusRequester = focusRequesters.getOrPut(channel.streamId) { FocusRequester() }

        ChannelGuideRow(
            channel = channel,
            isSelected = isSelected,
            programs = channelPrograms,
            visibleTimeStart = uiState.visibleTimeStart,
            visibleTimeEnd = uiState.visibleTimeEnd,
            horizontalScrollState = horizontalScrollState,
            onChannelSelected = onChannelSelected,
            onChannelFocused = onChannelFocused,
            onProgramFocused = onProgramFocused,
            currentTime = currentTime,
            focusRequester = focusRequester,
            onFocusAreaChanged = onFocusAreaChanged,
            windowProgram = windowPrograms.value[channel.streamId],
            playingChannelId = playingChannelId
        )
    }
}
