/*
 * Renders a TV video-on-demand browser: a featured hero banner above titled rows of poster cards,
 * after the rows are narrowed by a movie/series filter. VodScreen passes the input through
 * applyFilter and picks the featured movie. It then shows either the empty-state message or a
 * vertical lazy list holding the hero and one horizontal poster row per remaining VodRow. Card
 * clicks and the focused overlay buttons are routed by item type: series go to onSeriesSelected,
 * while clicking a movie card stores it in remembered state that opens a full-screen detail
 * dialog. Clearing that state closes the dialog, and initial focus goes to the first card of the
 * first row.
 */
package com.elvodex.tv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage

@Composable
fun VodScreen(
    vodRows: List<VodRow>,
    vodFilter: VodFilter,
    onPlayRequested: (VodItem) -> Unit = {},
    onSeriesSelected: (VodItem) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Filtering is recomputed on every recomposition from the inputs and no state is kept for it,
    // so new rows or a new filter value take effect at once.
    val filteredRows = applyFilter(vodRows, vodFilter)
    // The hero prefers the first movie in a row titled "Recently Added" in any letter case. If no
    // such row exists or it holds no movie, the first movie of the first filtered row is used.
    // Example: rows [Drama: series S, movie M] with no Recently Added row give M. Under the SERIES
    // filter no movie remains, so featured is null.
    val featured = filteredRows
        .firstOrNull { it.title.equals("Recently Added", ignoreCase = true) }?.items?.firstOrNull { it.type == VodType.MOVIE }
        ?: filteredRows.firstOrNull()?.items?.firstOrNull { it.type == VodType.MOVIE }
    // Holds the movie whose detail dialog is open, or null for no dialog; it is not cleared when
    // the rows or the filter change.
    val detailDialogItem = remember { mutableStateOf<VodItem?>(null) }

    // When filtering leaves no rows, this replaces the whole screen and returns early, so no
    // dialog is drawn even if detailDialogItem is set.
    if (filteredRows.isEmpty()) {
        EmptyVodState(modifier = modifier)
        return
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The hero is its own lazy item, so it scrolls away with the rows; when featured is null
        // the item emits no content.
        item { featured?.let { HeroSection(it, onPlayRequested) } }

        // Row titles are the lazy keys, so they must be distinct within the filtered list, because
        // Compose rejects duplicate keys. Only the row that equals the first filtered row is
        // marked first, which drives initial focus.
        items(filteredRows, key = { it.title }) { row ->
            VodRowSection(
                row = row,
                isFirstRow = row == filteredRows.first(),
                onPosterSelected = { vodItem ->
                    when (vodItem.type) {
                        // Clicking a series card skips the dialog and hands the item straight to
                        // the caller.
                        VodType.SERIES -> onSeriesSelected(vodItem)
                        // Clicking a movie card only opens the detail dialog; playback starts from
                        // the dialog or from the overlay button.
                        VodType.MOVIE -> detailDialogItem.value = vodItem
                    }
                },
                onPlayRequested = { vodItem ->
                    when (vodItem.type) {
                        // The overlay button plays a movie directly, without opening the dialog.
                        VodType.MOVIE -> onPlayRequested(vodItem)
                        // For a series the overlay button leads to the same callback as clicking
                        // the card.
                        VodType.SERIES -> onSeriesSelected(vodItem)
                    }
                },
            )
        }

        // Adds room after the last row, on top of the list's 32dp vertical content padding.
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }

    // Drawn after the LazyColumn, so it opens over the list. Play clears the state before calling
    // the caller, which closes the dialog first.
    detailDialogItem.value?.let { detailItem ->
        VodDetailDialog(
            item = detailItem,
            onDismiss = { detailDialogItem.value = null },
            onPlayRequested = {
                detailDialogItem.value = null
                onPlayRequested(detailItem)
            },
        )
    }
}

/**
 * Keeps only the items of the filter's type in each row and drops any row left empty, in every
 * mode including ALL; row and item order are kept. Example: under SERIES, a row [movie A, series
 * B, series C] becomes a copy holding [B, C], while a row holding only movies is removed.
 */
private fun applyFilter(rows: List<VodRow>, filter: VodFilter): List<VodRow> {
    return rows.mapNotNull { row ->
        val filteredItems = when (filter) {
            VodFilter.ALL -> row.items
            VodFilter.MOVIES -> row.items.filter { it.type == VodType.MOVIE }
            VodFilter.SERIES -> row.items.filter { it.type == VodType.SERIES }
        }
        // copy replaces only the items, so the title and any other fields carry over.
        if (filteredItems.isEmpty()) null else row.copy(items = filteredItems)
    }
}

/**
 * Banner for the featured movie, 320dp tall with rounded corners. It shows an optional backdrop
 * and, in the bottom-left corner, the title, metadata, description and a Play button that passes
 * the item to onPlayRequested.
 */
@Composable
private fun HeroSection(item: VodItem, onPlayRequested: (VodItem) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF111111)),
    ) {
        // Without a backdrop URL, both the image and its darkening overlay are skipped, leaving
        // the plain dark fill.
        item.backdropUrl?.let { backdrop ->
            AsyncImage(
                model = backdrop,
                contentDescription = "${item.title} backdrop",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A three-stop gradient of 60%, 35% and 70% black dims the image behind the white and
            // light-gray text.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.60f),
                                Color.Black.copy(alpha = 0.35f),
                                Color.Black.copy(alpha = 0.70f),
                            )
                        )
                    ),
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = item.title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Joins only the fields that are present. Example: year "2021", category "Drama" and
            // durationMinutes 118 give "2021 • Drama • 118 min". With none of them, the line is
            // left out.
            val chips = buildList {
                item.year?.let { add(it) }
                item.category?.let { add(it) }
                item.durationMinutes?.let { add("$it min") }
            }
            if (chips.isNotEmpty()) {
                Text(
                    text = chips.joinToString(" • "),
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The description is capped at three lines with an ellipsis here; the dialog allows
            // four.
            item.description?.let { description ->
                Text(
                    text = description,
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Button(
                onClick = { onPlayRequested(item) },
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play ${item.title}")
                Spacer(modifier = Modifier.width(8.dp))
                Text("Play")
            }
        }
    }
}

/**
 * One titled row holding a horizontal lazy list of poster cards. It binds each item into the
 * no-argument callbacks that the card takes.
 */
@Composable
private fun VodRowSection(
    row: VodRow,
    isFirstRow: Boolean,
    onPosterSelected: (VodItem) -> Unit,
    onPlayRequested: (VodItem) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = row.title,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Item ids are the lazy keys, so they must be unique within a row; the same id may
            // appear in different rows, because each row has its own LazyRow. Only the first item
            // of the first row asks for initial focus.
            items(row.items, key = { it.id }) { item ->
                VodPosterCard(
                    item = item,
                    onSelected = { onPosterSelected(item) },
                    onPlayRequested = { onPlayRequested(item) },
                    initialFocus = isFirstRow && item == row.items.first(),
                )
            }
        }
    }
}

/**
 * Poster tile of 150 by 230 dp that grows 8% while focused. It shows the poster image or a title
 * fallback, and a centred overlay button while focused.
 */
@Composable
private fun VodPosterCard(
    item: VodItem,
    onSelected: () -> Unit,
    onPlayRequested: () -> Unit,
    initialFocus: Boolean = false,
) {
    // Set by onFocusChanged from hasFocus, so it stays true while focus sits on the overlay button
    // inside the card.
    var isFocused by remember { mutableStateOf(false) }
    // Animates between 1f and 1.08f, so the card grows and shrinks smoothly as focus comes and
    // goes instead of jumping.
    val scale = animateFloatAsState(targetValue = if (isFocused) 1.08f else 1f, label = "vodPosterScale").value
    val focusRequester = remember { FocusRequester() }
    // Keyed on initialFocus, so it runs on first composition and again whenever the flag changes;
    // focus is requested only when the flag is true.
    LaunchedEffect(initialFocus) {
        if (initialFocus) {
            focusRequester.requestFocus()
        }
    }

    // Clicking the card itself calls onSelected, while the overlay button calls onPlayRequested.
    Surface(
        onClick = onSelected,
        modifier = Modifier
            .size(width = 150.dp, height = 230.dp)
            .scale(scale)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.hasFocus },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0xFF1A1A1A),
            focusedContainerColor = Color(0xFF2A2A2A),
        ),
    ) {
        Box {
            // AsyncImage returns Unit, so the elvis fallback runs only when posterUrl is null; it
            // draws the title centred on a gray tile.
            item.posterUrl?.let { poster ->
                AsyncImage(
                    model = poster,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } ?: Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF222222)),
            ) {
                Text(
                    text = item.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                )
            }

            // A gradient from transparent to 50% black covers the poster beneath the title and
            // year drawn at the bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.50f),
                        ),
                    ),
            )

            // The overlay button exists only while the card or the button itself holds focus. A
            // series shows a list icon and "View episodes" in place of play.
            if (isFocused) {
                Button(
                    onClick = onPlayRequested,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                ) {
                    Icon(
                        imageVector = if (item.type == VodType.SERIES) Icons.Default.List else Icons.Default.PlayArrow,
                        contentDescription = if (item.type == VodType.SERIES) "View episodes" else "Play ${item.title}",
                    )
                }
            }

            // Drawn last in the Box, so the title and year sit above the poster and the gradient.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = item.title,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                item.year?.let {
                    Text(
                        text = it,
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen black placeholder that VodScreen shows when filtering leaves no rows.
 */
@Composable
private fun EmptyVodState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "VOD library will appear here.",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Full-screen dialog for one movie. It shows a backdrop under a darker gradient than the hero's,
 * metadata at the bottom, and Play and Close buttons.
 */
@Composable
private fun VodDetailDialog(
    item: VodItem,
    onDismiss: () -> Unit,
    onPlayRequested: () -> Unit,
) {
    // onDismissRequest covers system dismissal such as Back and shares onDismiss with the Close
    // button, so VodScreen clears its state either way.
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            item.backdropUrl?.let { backdrop ->
                AsyncImage(
                    model = backdrop,
                    contentDescription = "${item.title} backdrop",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.70f),
                                    Color.Black.copy(alpha = 0.60f),
                                    Color.Black.copy(alpha = 0.85f),
                                )
                            )
                        ),
                )
            }

            // The bottom arrangement pushes the text block and buttons to the lower edge of the
            // full-screen box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(
                    text = item.title,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Builds the metadata line the same way as the hero: only the fields present,
                // joined by " • ".
                val chips = buildList {
                    item.year?.let { add(it) }
                    item.category?.let { add(it) }
                    item.durationMinutes?.let { add("$it min") }
                }
                if (chips.isNotEmpty()) {
                    Text(
                        text = chips.joinToString(" • "),
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                item.description?.let { description ->
                    Text(
                        text = description,
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Unlike the hero button, this one shows the title in its label and has no
                    // icon.
                    Button(onClick = onPlayRequested) {
                        Text("Play ${item.title}")
                    }
                    Button(onClick = onDismiss) {
                        Text("Close")
                    }
                }
            }
        }
    }
}
