package com.elvodex.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VodScreenItemContent(
    private val items: List<VodRow>,
    private val filteredRows: List<VodRow>,
    private val onSeriesSelected: (SeriesEpisodeItem) -> Unit,
    private val onPlayRequested: (PlaybackItem) -> Unit,
    private val detailItemState: MutableState<DetailItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // isFirstRow looks the row up by equality in filteredRows. A row missing from that list
        // gets -1, so it never counts as first.
        VodRowSection(
            row = row,
            isFirstRow = filteredRows.indexOf(row) == 0,
            onSeriesSelected = remember(onSeriesSelected) {
                SeriesSelectedLambda(onSeriesSelected, detailItemState)
            },
            onPlayRequested = remember(onSeriesSelected, onPlayRequested) {
                // Keyed on both callbacks, so the wrapper is rebuilt when either one changes.
                PlayRequestedLambda(onSeriesSelected, onPlayRequested)
            },
        )
    }
}
