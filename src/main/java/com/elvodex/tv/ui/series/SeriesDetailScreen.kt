/*
 * Renders a TV detail page for one series: a backdrop header with name, metadata and plot, a row
 * of season cards, and a scrolling list of that season's episodes. All data comes from
 * SeriesDetailViewModel's uiState, and the screen asks the view model to load the series once per
 * seriesId. Season choice flows one way: a season card calls selectSeason, the view model updates
 * selectedSeason, and the episode list and card colours follow that new state. Moving D-pad focus
 * onto a season card also selects it, and the per-season focus requesters are passed to the
 * episode list so focus can return to the season row.
 */
package com.elvodex.tv.ui.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import coil.compose.AsyncImage
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import org.koin.androidx.compose.koinViewModel

/**
 * Entry composable for the series page. It collects the view model state, sends system back
 * presses to onBack and starts loading for seriesId. It shows a full-screen error message instead
 * of the content whenever uiState.error is set, and otherwise hands the state and the season and
 * episode callbacks to SeriesDetailContent.
 */
@Composable
fun SeriesDetailScreen(
    seriesId: String,
    viewModel: SeriesDetailViewModel = koinViewModel(),
    onBack: () -> Unit,
    onEpisodeSelected: (SeriesEpisodeEntity) -> Unit
) {
    // Each new uiState emission recomposes this screen and everything below it.
    val uiState by viewModel.uiState.collectAsState()

    BackHandler { onBack() }

    // Keyed on seriesId, so loading runs once on first composition and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(seriesId) {
        viewModel.prepareSeries(seriesId)
    }

    if (uiState.error != null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // uiState is read through a property delegate, so the compiler cannot smart-cast error
            // to non-null here, which is why the fallback text is still needed.
            Text(
                text = uiState.error ?: "Error",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // Returning early means the content, its focus requests and its season selection never run
        // while an error is shown.
        return
    }

    SeriesDetailContent(
        state = uiState,
        onSeasonSelected = { viewModel.selectSeason(it) },
        onEpisodeSelected = onEpisodeSelected,
        onBack = onBack
    )
}

/**
 * Lays out the header, season row and episode list from one state snapshot, and keeps the local
 * focus highlight in step with the view model's selected season.
 */
@Composable
private fun SeriesDetailContent(
    state: SeriesDetailUiState,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (SeriesEpisodeEntity) -> Unit,
    onBack: () -> Unit
) {
    val info: SeriesInfoEntity? = state.seriesInfo
    val stream: SeriesStreamEntity? = state.seriesStream
    // The info backdrop wins over the stream cover. If both are null, the header shows text only,
    // with no image or gradient.
    val backdrop = info?.backdropUrl ?: stream?.cover

    // Tracks which season card has focus, separately from the selected season, so the highlight
    // can be styled apart from the selection.
    var focusedSeason by remember { mutableStateOf(state.selectedSeason) }
    // Resyncs the focus highlight whenever the view model changes its selection, for example after
    // a click or the startup selection.
    LaunchedEffect(state.selectedSeason) {
        focusedSeason = state.selectedSeason
    }

    // Seasons are shown in ascending order. For example, keys {3, 1, 2} give cards for 1, 2, 3.
    // The sort is recomputed only when the key set changes.
    val seasonKeys = remember(state.episodesBySeason.keys) { state.episodesBySeason.keys.sorted() }
    // Starts on the view model's selected season if there is one, otherwise on the lowest season
    // number. It is null only when nothing is selected and there are no seasons.
    val initialSeason = state.selectedSeason ?: seasonKeys.firstOrNull()
    val initialFocusRequester = remember { FocusRequester() }
    // One requester per season number, kept across recompositions so the same card keeps the same
    // requester.
    val seasonFocusRequesters = remember { mutableStateMapOf<Int, FocusRequester>() }

    // Select and focus the starting season
    LaunchedEffect(initialSeason) {
        // A null start season means there are no cards, so nothing is selected or focused.
        if (initialSeason != null) {
            focusedSeason = initialSeason
            // Only calls back when the season differs, so a season that is already selected does
            // not trigger a redundant selectSeason.
            if (state.selectedSeason != initialSeason) {
                onSeasonSelected(initialSeason)
            }
            initialFocusRequester.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header / backdrop
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp),
            contentAlignment = Alignment.TopStart
        ) {
            if (backdrop != null) {
                AsyncImage(
                    model = backdrop,
                    contentDescription = state.seriesStream?.name ?: info?.name ?: "Series",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A dark translucent gradient over the image keeps the white and light-gray header
                // text readable on bright artwork.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.6f),
                                    Color.Black.copy(alpha = 0.4f),
                                    Color.Black.copy(alpha = 0.7f)
                                )
                            )
                        )
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The name prefers the stream entity over the info entity, the same order used for
                // the image description above.
                val name: String = state.seriesStream?.name ?: info?.name ?: "Series"
                Text(
                    text = name,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // listOfNotNull drops missing fields. For example, no release date with genre G
                // and director D gives "G • D".
                val meta = listOfNotNull(
                    info?.releaseDate,
                    state.seriesStream?.genre ?: info?.genre,
                    state.seriesStream?.director ?: info?.director
                )
                // If all three fields are null, the metadata line is omitted entirely rather than
                // drawn empty.
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta.joinToString(" • "),
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Unlike the name, the plot prefers the info entity and falls back to the stream's
                // plot.
                val plot = info?.plot ?: state.seriesStream?.plot
                if (plot != null) {
                    Text(
                        text = plot,
                        color = Color.LightGray,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // Season selector
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            seasonKeys.forEach { season ->
                val isFocused = focusedSeason == season
                val selected = state.selectedSeason != null && season == state.selectedSeason
                // getOrPut creates the requester the first time a season appears and reuses it
                // afterwards. The map is also passed to the episode list.
                val focusRequester = seasonFocusRequesters.getOrPut(season) { FocusRequester() }
                Card(
                    onClick = { onSeasonSelected(season) },
                    modifier = Modifier
                        .height(40.dp)
                        .focusRequester(focusRequester)
                        .then(
                            if (initialSeason != null) {
                                // Only the starting season's card carries the extra requester that
                                // the startup effect focuses.
                                if (season == initialSeason) Modifier.focusRequester(initialFocusRequester) else Modifier
                            } else Modifier
                        )
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                // Focus alone selects the season, so moving left or right across
                                // cards switches the episode list without a click. onClick selects
                                // as well.
                                focusedSeason = season
                                onSeasonSelected(season)
                            }
                        },
                    colors = CardDefaults.colors(
                        containerColor = if (selected) Color(0xFF1C2531) else Color(0xFF1A1A1A)
                    ),
                    shape = CardDefaults.shape(shape = RoundedCornerShape(12.dp))
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 16.dp).fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Colour priority: a focused card is light blue, otherwise a selected card
                        // is white, and any other card is light gray.
                        Text(
                            text = "Season $season",
                            color = if (isFocused) Color(0xFF90CAF9) else if (selected) Color.White else Color.LightGray,
                            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        // Episodes list
        val episodes = state.selectedSeason?.let { state.episodesBySeason[it] } ?: emptyList()
        // Shows the selected season's episodes. The list is empty when no season is selected or
        // that season has no entry in the map.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Receives the per-season focus requesters and the selected season along with the
            // episodes and the click callback.
            episodeItems(episodes, seasonFocusRequesters, state.selectedSeason, onEpisodeSelected)
            // Trailing space so the last episode card does not sit flush against the bottom edge.
            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * One clickable episode card whose colours change while it has focus. When upFocusRequester is
 * non-null, pressing up from this card moves focus to that requester instead of using the default
 * directional search. When it is null, the default navigation stays in place.
 */
@Composable
internal fun EpisodeRow(episode: SeriesEpisodeEntity, upFocusRequester: FocusRequester?, onClick: () -> Unit) {
    // Local focus flag, updated by onFocusChanged, that drives every colour and weight choice in
    // this card.
    var focused by remember { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties { if (upFocusRequester != null) up = upFocusRequester }
            .onFocusChanged { focused = it.isFocused },
        colors = CardDefaults.colors(containerColor = if (focused) Color(0xFF1F2B3A) else Color(0xFF1A1A1A)),
        shape = CardDefaults.shape(shape = RoundedCornerShape(12.dp))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // For example, season 2, episode 5 titled T renders as "S2 • E5 T", cut to one line
            // with an ellipsis.
            Text(
                text = "S${episode.seasonNumber} • E${episode.episodeNum} ${episode.title}",
                color = if (focused) Color(0xFF90CAF9) else Color.White,
                fontWeight = if (focused) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            // The plot line appears only when the episode has a plot, and is capped at three
            // lines.
            episode.plot?.let {
                Text(
                    text = it,
                    color = if (focused) Color(0xFFE3F2FD) else Color.LightGray,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Air date and duration are joined with a bullet when present. If both are null, the
            // line is hidden.
            val details = listOfNotNull(episode.airDate, episode.duration)
            if (details.isNotEmpty()) {
                Text(
                    text = details.joinToString(" • "),
                    color = if (focused) Color(0xFFBBDEFB) else Color.Gray,
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
