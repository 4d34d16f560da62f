package com.elvodex.tv.data.api

/**
 * Full playlist API response.
 */

data class FullPlaylistResponse(
    val cursor: Double? = null,
    val categories: List<FullCategoryDto> = emptyList(),
    val streams: List<FullStreamDto> = emptyList(),
    val epg: List<FullEpgDto> = emptyList()
)
