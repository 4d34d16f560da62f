package com.elvodex.tv.ui.home

/**
 * Represents the first and last visible timeline rows and the total item count.
 */
private data class TimelineState(
    val firstVisibleIndex: Int,
    val lastVisibleIndex: Int,
    val totalItems: Int
)
