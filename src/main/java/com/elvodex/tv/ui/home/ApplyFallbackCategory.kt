/*
 * Switches the home state to a fallback category and its streams, resetting the focused programme,
 * and clears the category_fallback marker from attemptedOperations once streams exist.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity

internal fun HomeViewModel.applyFallbackCategory(
        streams: List<LiveStreamEntity>,
        targetCategory: LiveCategoryEntity,
    ) {
        val oldState = _uiState.value
        // copy keeps every other field, such as categories and focusedChannel, as it is in the
        // current state.
        val newState = oldState.copy(
            selectedCategory = targetCategory,
            channels = streams,
            selectedChannel = streams.firstOrNull(),
            focusedProgram = null,
        )
        // The state is written only on a real change. Selection moves to the first stream, or null
        // when there are none.
        if (oldState !== newState && oldState != newState) {
            _uiState.value = newState
        }
        // An empty target category leaves the fallback marked as attempted.
        if (streams.isNotEmpty()) attemptedOperations.remove("category_fallback")
    }
