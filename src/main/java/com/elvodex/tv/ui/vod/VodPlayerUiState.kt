package com.elvodex.tv.ui.vod

/**
 * UI state for VOD player
 */
data class VodPlayerUiState(
    val error: String? = null,
    val streamUrl: String? = null,
    val title: String? = null,
    val durationMinutes: Int? = null
)
