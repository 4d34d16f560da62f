/*
 * Resumes a channel that belongs to a category other than the one shown. It switches the selected
 * category, selects the channel and then reloads that category's channel list, all through the
 * shared _uiState.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.flow.update

/**
 * Resume a channel in a different category
 */
internal suspend fun HomeViewModel.resumeChannelInCategory(
    channelToResume: LiveStreamEntity,
    channelId: String,
    category: LiveCategoryEntity
) {
    // The category is set before the channel is selected and that category's channels are loaded.
    _uiState.update { it.copy(selectedCategory = category) }
    updateChannelSelection(channelToResume, channelId)
    populateChannelsForCategory(category)
}
