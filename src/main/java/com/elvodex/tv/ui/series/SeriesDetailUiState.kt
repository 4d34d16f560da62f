/*
 * Immutable snapshot of the series detail screen; every field defaults to empty, so a fresh
 * instance describes nothing loaded yet.
 */
package com.elvodex.tv.ui.series

import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity

data class SeriesDetailUiState(
    val seriesInfo: SeriesInfoEntity? = null,
    val seriesStream: SeriesStreamEntity? = null,
    val episodesBySeason: Map<Int, List<SeriesEpisodeEntity>> = emptyMap(),
    val selectedSeason: Int? = null,
    val error: String? = null,
)
