/*
 * Receives channel lists fetched for one category and passes them to the view model only while
 * that category is still selected. The collector captures the category id and entity when it is
 * created. Each emit reads the live selection from _uiState, then either logs and drops the list
 * or logs and hands it, with the category name and id, to updateUIWithStreams.
 */
package com.elvodex.tv.ui.home

import android.util.Log
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.flow.FlowCollector

class CategoryChannelsCollector(
        private val viewModel: HomeViewModel,
        private val categoryId: String,
        private val category: LiveCategoryEntity
    ) : FlowCollector<List<LiveStreamEntity>> {
        override suspend fun emit(channels: List<LiveStreamEntity>) {
            // SAFETY GUARD: Verify category hasn't changed while we were fetching
            val currentSelectedCategory = viewModel._uiState.value.selectedCategory
            // This drops channel lists that arrive after the selected category changed or was
            // cleared. Without it, a slow fetch for an old category could overwrite the channels
            // of the newer one.
            if (currentSelectedCategory?.categoryId != categoryId) {
                Log.d(
                    "HomeViewModel",
                    "Skipping update for category ${category.categoryName} - category changed to ${currentSelectedCategory?.categoryName}"
                )
                return
            }

            // The log is written before the update, so the count is that of the list as received,
            // zero included.
            Log.d(
                "HomeViewModel",
                "Populated ${channels.size} streams for category ${category.categoryName}"
            )

            // Update UI
            viewModel.updateUIWithStreams(channels, category.categoryName, categoryId)
        }
    }
