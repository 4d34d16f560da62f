/*
 * Builds the home rows, VOD categories before series, fetching three categories at a time on IO.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun HomeViewModel.buildVodRows(
        vodCats: List<VodCategoryEntity>,
        seriesCats: List<SeriesCategoryEntity>,
    ): List<VodRow> = coroutineScope {
        // Categories are loaded in batches of three, in parallel within each batch.
        val vodFetches = vodCats.chunked(3).flatMap { chunk ->
            chunk.map { cat ->
                async(Dispatchers.IO) { buildVodCategoryRow(cat) }
            }.awaitAll().filterNotNull()
        }
        // Starts after all VOD batches end; awaitAll keeps category order, and empty categories
        // vanish via filterNotNull.
        val seriesFetches = seriesCats.chunked(3).flatMap { chunk ->
            chunk.map { cat ->
                async(Dispatchers.IO) { buildSeriesCategoryRow(cat) }
            }.awaitAll().filterNotNull()
        }
        (vodFetches + seriesFetches)
    }
