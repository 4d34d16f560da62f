package com.elvodex.tv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import com.elvodex.tv.data.model.VodStreamEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val playlistRepository: PlaylistRepository,
    private val appPreferences: AppPreferences,
    private val guideRepository: GuideRepository
) : ViewModel() {

    private fun populateVodAndSeriesData() {
        viewModelScope.launch {
            // Runs as a separate child so collecting the categories below starts without waiting
            // for the refresh.
            launch(Dispatchers.IO) {
                radioRepository.refreshNetworkIfStale(viewModelScope, force = false)
            }
            // Emits only after both category flows have emitted once, then on every later change.
            // Each emission rebuilds all rows.
            combine(
                playlistRepository.getVodCategories(),
                playlistRepository.getSeriesCategories()
            ) { vodCategories, seriesCategories ->
                vodCategories to seriesCategories
            }.collect { (vodCategories, seriesCategories) ->
                val rows = buildVodRows(vodCategories, seriesCategories)
                // A row lands in a list if any of its items has that type. A category with no
                // streams is in neither list.
                _state.update { current ->
                    current.copy(
                        movieRows = rows.filter { row ->
                            row.items.any { it.type == VodType.MOVIE }
                        },
                        seriesRows = rows.filter { row ->
                            row.items.any { it.type == VodType.SERIES }
                        }
                    )
                }
            }
        }
    }

    private suspend fun buildVodRows(
        vodCategories: List<VodCategoryEntity>,
        seriesCategories: List<SeriesCategoryEntity>
    ): List<VodRow> = coroutineScope {
        // Categories load concurrently. awaitAll keeps the input order, and a failure in any one
        // cancels the rest and fails the whole build.
        val movieRows = vodCategories.map { category ->
            async {
                val streams = playlistRepository.getVodStreamsByCategory(category.categoryId)
                VodRow(
                    title = category.categoryName,
                    items = streams.map { mapVodStreamToItem(it, category) }
                )
            }
        }.awaitAll()

        val seriesRows = seriesCategories.map { category ->
            async {
                val series = playlistRepository.getSeriesByCategory(category.categoryId)
                VodRow(
                    title = category.categoryName,
                    items = series.map { mapSeriesStreamToItem(it, category) }
                )
            }
        }.awaitAll()

        movieRows + seriesRows
    }

    private suspend fun mapVodStreamToItem(
        stream: VodStreamEntity,
        category: VodCategoryEntity
    ): VodItem {
        // One info lookup per stream, run in turn within each category.
        val info = playlistRepository.getVodInfo(stream.streamId)
        // Integer minutes: 5400 s gives 90, and 59 s gives 0.
        val durationSeconds = info?.durationSeconds ?: parseDurationSeconds(info?.duration)
        return VodItem(
            id = stream.streamId,
            title = stream.name,
            year = info?.releaseDate,
            categoryName = category.categoryName,
            posterUrl = info?.coverUrl ?: stream.streamIcon,
            backdropUrl = info?.backdropUrl,
            durationMinutes = durationSeconds?.let { (it / 60).toInt() },
            plot = info?.plot,
            type = VodType.MOVIE
        )
    }

    private suspend fun mapSeriesStreamToItem(
        stream: SeriesStreamEntity,
        category: SeriesCategoryEntity
    ): VodItem {
        val info = playlistRepository.getSeriesInfo(stream.seriesId)
        val posterUrl = info?.coverUrl ?: stream.cover
        // Series fall back to the poster, so a series with a cover always has a backdrop.
        val backdropUrl = info?.backdropUrl ?: posterUrl
        return VodItem(
            id = stream.seriesId,
            title = stream.name,
            year = info?.releaseDate ?: stream.releaseDate,
            categoryName = category.categoryName,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            durationMinutes = stream.episodeRunTime?.toIntOrNull(),
            plot = info?.plot ?: stream.plot,
            type = VodType.SERIES
        )
    }

    // Accepts "ss", "mm:ss" or "hh:mm:ss"; segments that aren't numbers are skipped.
    private fun parseDurationSeconds(duration: String?): Long? {
        if (duration.isNullOrBlank()) return null
        val parts = duration.split(":").mapNotNull { it.trim().toLongOrNull() }
        if (parts.isEmpty()) return null
        return when (parts.size) {
            // "1:30:05" gives 3600 + 1800 + 5 = 5405.
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            2 -> parts[0] * 60 + parts[1]
            else -> parts.firstOrNull()
        }
    }
}

data class HomeState(
    val categories: List<LiveCategoryEntity> = emptyList(),
    val selectedCategoryIndex: Int = 0,
    val channels: List<LiveStreamEntity> = emptyList(),
    val selectedChannelIndex: Int = 0,
    val nowNext: NowNext? = null,
    val nsfwAgeGateAtHome: Boolean = false,
    val isLoading: Boolean = true
)
