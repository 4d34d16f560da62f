package com.elvodex.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvodex.tv.data.model.LiveStreamEntity

/**
 * Scroll the channel list to [targetIndex] then request focus for [targetChannel]'s row.
 */
internal suspend fun scrollToChannelAndFocus(
    channelListState: LazyListState,
    targetIndex: Int,
    focusRequesters: Map<String, FocusRequester>,
    targetChannel: LiveStreamEntity
) {
    // Scroll first so the target row is composed; a row's FocusRequester is only created when it
    // composes.
    channelListState.scrollToItem(targetIndex)
    focusRequesters[targetChannel.streamId]?.requestFocus()
}
