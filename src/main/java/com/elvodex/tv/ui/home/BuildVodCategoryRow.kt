/*
 * Builds a VOD category's home row, or null if nothing maps.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.VodCategoryEntity
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun HomeViewModel.buildVodCategoryRow(cat: VodCategoryEntity): VodRow? {
        val vods = (playlistRepository.getVodStreamsByCategory(cat.categoryId).firstOrNull() ?: emptyList()).take(30)
        val items = vods.mapNotNull { mapVodStreamToItem(it, cat) }
        // Null lets buildVodRows skip the category rather than show an empty row.
        return if (items.isNotEmpty()) VodRow(cat.categoryName, items) else null
    }
