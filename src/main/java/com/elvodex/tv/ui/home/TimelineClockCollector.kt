/*
 * Moves the guide's visible time window forward to each aligned clock tick while the timeline is
 * visible, and keeps the window's width. Ticks at or before the current start are ignored.
 */
package com.elvodex.tv.ui.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TimelineClockCollector(private val viewModel: HomeViewModel) : FlowCollector<Long> {
    override suspend fun emit(nowAligned: Long) {
        if (!viewModel.isTimelineVisible) {
            return
        }

        val current = viewModel._uiState.value
        val currentStart = current.visibleTimeStart
        val currentEnd = current.visibleTimeEnd
        val delta = nowAligned - currentStart
        if (delta <= 0L) {
            return
        }

        // Keep the current window width, but never narrower than half an hour
        val windowSeconds = (currentEnd - currentStart).coerceAtLeast(1800L)
        // Example: start 1000, end 1600, tick 2800 gives delta 1800; the width 600 is raised to
        // 1800, so the window becomes 2800 to 4600.
        val newStart = currentStart + delta
        val newEnd = newStart + windowSeconds

        viewModel._uiState.update {
            it.copy(
                visibleTimeStart = newStart,
                visibleTimeEnd = newEnd
            )
        }
    }
}
