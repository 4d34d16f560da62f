/*
 * Builds one series category's home row, or null if no item maps.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.SeriesCategoryEntity
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun HomeViewModel.buildSeriesCategoryRow(cat: SeriesCategoryEntity): VodRow? {
        // Reads only the first emission; the cap of 30 applies before mapping, so rows can be
        // shorter.
        val series = (playlistRepository.getSeriesByCategory(cat.categoryId).firstOrNull() ?: emptyList()).take(30)
        val items = series.mapNotNull { mapSeriesStreamToItem(it, cat) }
        return if (items.isNotEmpty()) VodRow(cat.categoryName, items) else null
    }
