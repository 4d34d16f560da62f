/*
 * Holds the series detail screen state as a StateFlow. prepareSeries loads a series once per id
 * and publishes it with the lowest season selected. selectSeason then moves the selection among
 * seasons that have episodes.
 */
package com.elvodex.tv.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvodex.tv.data.repository.PlaylistRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SeriesDetailViewModel(
    private val playlistRepository: PlaylistRepository,
) : ViewModel() {

    /**
     * Set before the load starts, so a repeated call with the same id returns early even while
     * that load is still running.
     */
    private var loadedSeriesId: String? = null

    private val _uiState = MutableStateFlow(SeriesDetailUiState())
    val uiState: StateFlow<SeriesDetailUiState> = _uiState.asStateFlow()

    fun prepareSeries(seriesId: String) {
        if (loadedSeriesId == seriesId) return
        loadedSeriesId = seriesId

        viewModelScope.launch {
            val seriesStream = playlistRepository.getSeriesById(seriesId)

            val seriesInfo = playlistRepository.getSeriesInfo(seriesId)
            val episodes = playlistRepository.getSeriesEpisodes(seriesId)
            // Example: episodes in seasons 2 and 1 give keys [1, 2], with each list ordered by
            // episodeNum.
            val bySeason = episodes
                .groupBy { it.seasonNumber }
                .mapValues { (_, list) -> list.sortedBy { it.episodeNum } }
                .toSortedMap()
            // Null when the series has no episodes.
            val firstSeason = bySeason.keys.firstOrNull()

            _uiState.value = SeriesDetailUiState(
                seriesInfo = seriesInfo,
                seriesStream = seriesStream,
                episodesBySeason = bySeason,
                selectedSeason = firstSeason,
                error = null,
            )
        }
    }

    fun selectSeason(season: Int) {
        if (_uiState.value.selectedSeason == season) return
        // Ignores seasons without episodes, so selectedSeason stays a key of episodesBySeason or
        // null.
        if (!_uiState.value.episodesBySeason.containsKey(season)) return
        _uiState.value = _uiState.value.copy(selectedSeason = season)
    }
}
