/*
 * Handles focus changes on one program segment and stores, in the shared state, whether the
 * segment or a child holds focus. Gaining focus logs, switches the focus area to channels, and
 * reports the channel before its program. Losing focus reports the window program.
 */
package com.elvodex.tv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity

internal class ChannelGuideRowFocusHandler(
    private val channel: LiveStreamEntity,
    private val program: EpgEntryEntity?,
    private val segment: ProgramSegment,
    private val onFocusAreaChanged: (FocusArea) -> Unit,
    private val onChannelFocused: (LiveStreamEntity) -> Unit,
    private val windowProgram: EpgEntryEntity,
    private val onProgramFocused: (LiveStreamEntity, EpgEntryEntity) -> Unit,
    private val segmentFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        segmentFocused.value = state.isFocused || state.hasFocus
        if (!state.isFocused && !state.hasFocus) {
            onProgramFocused(channel, windowProgram)
        } else {
            Log.d(
                "TvGuideFocus",
                "Program focus channel=${channel.streamId} title=${program?.title ?: "Off Air"} start=${segment.startTimestamp}"
            )
            onFocusAreaChanged(FocusArea.CHANNELS)
            onChannelFocused(channel)
            // Segments without a program fall back to windowProgram, so this callback always
            // receives a non-null entry.
            onProgramFocused(channel, program ?: windowProgram)
        }
    }
}
