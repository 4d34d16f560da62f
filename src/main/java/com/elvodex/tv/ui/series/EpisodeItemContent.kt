package com.elvodex.tv.ui.series

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import com.elvodex.tv.data.model.SeriesEpisodeEntity

// Lists the episodes keyed by episode id; moving up from an episode goes to the selected season's tab.
internal fun LazyListScope.episodeItems(
    episodes: List<SeriesEpisodeEntity>,
    seasonFocusRequesters: SnapshotStateMap<Int, FocusRequester>,
    selectedSeason: Int?,
    onEpisodeSelected: (SeriesEpisodeEntity) -> Unit,
) {
    // Episode ids must be unique in this list, because a repeated key makes the lazy list throw.
    items(episodes, key = { it.episodeId }) { episode ->
        val upFocusRequester = selectedSeason?.let { seasonFocusRequesters[it] }
        // The up target is null when no season is selected or the season has no requester yet.
        EpisodeRow(
            episode,
            upFocusRequester,
            remember(onEpisodeSelected, episode) { { onEpisodeSelected(episode) } },
        )
    }
}
