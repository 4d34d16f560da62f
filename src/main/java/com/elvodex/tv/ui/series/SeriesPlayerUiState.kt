/*
 * Holds the series player's state as an immutable value; every field defaults to null, so
 * SeriesPlayerUiState() carries no stream, error or next-episode data.
 */
package com.elvodex.tv.ui.series

data class SeriesPlayerUiState(
    val error: String? = null,
    val streamUrl: String? = null,
    val title: String? = null,
    val duration: String? = null,
    val nextEpisodeId: String? = null,
    val nextEpisodeTitle: String? = null,
    val nextEpisodeSeason: Int? = null,
    val nextEpisodeNumber: Int? = null
)
