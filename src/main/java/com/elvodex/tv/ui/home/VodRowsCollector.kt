/*
 * Turns each emitted pair of VOD and series category lists into rows with the view model's
 * buildVodRows and stores them as vodRows in its shared _uiState, leaving the other state fields
 * as they were.
 */
package com.elvodex.tv.ui.home

import android.util.Log

import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.VodCategoryEntity

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for building VOD rows from categories.
 */
class VodRowsCollector(private val viewModel: HomeViewModel) : FlowCollector<Pair<List<VodCategoryEntity>, List<SeriesCategoryEntity>>> {
    override suspend fun emit(categories: Pair<List<VodCategoryEntity>, List<SeriesCategoryEntity>>) {
        val (vodCategories, seriesCategories) = categories
        Log.d("HomeViewModel", "VOD populate: vodCategories=${vodCategories.size} seriesCategories=${seriesCategories.size}")

        val rows = viewModel.buildVodRows(vodCategories, seriesCategories)

        val oldState = viewModel._uiState.value
        val newState = oldState.copy(vodRows = rows)
        // Writes only when the copy differs, so rows equal to the current ones cause no state
        // update.
        if (oldState != newState) {
            viewModel._uiState.value = newState
        }
    }
}
