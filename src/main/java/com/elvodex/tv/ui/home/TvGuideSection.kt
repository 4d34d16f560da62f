/*
 * Renders a TV programme guide in Compose: a time header, one row per channel with programme cells
 * laid out to a fixed time scale, a faint "now" line and a separate programme info panel. The
 * visible time window from the UI state becomes header ticks and, per channel, ProgramSegment
 * lists that clip programmes to the window and fill holes with "No information" cells. One
 * horizontal LazyListState is shared by the header and every channel row, so they all move
 * together. Focus and key handling report changes upward through the callbacks (focus area,
 * channel, programme, visible channels), while a map of FocusRequesters lets the section put focus
 * back on a channel row after list changes or D-pad moves. Scrolling to a row comes before
 * requesting its focus.
 */
package com.elvodex.tv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvodex.tv.data.model.EpgEntryEntity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import androidx.tv.material3.Icon
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer

private const val TAG = "TvGuideFocus"

/**
 * EPG slot size in seconds. Timeline ticks are aligned to multiples of this value.
 */
const val SLOT_DURATION_SECONDS = 30L * 60L

/** Thin vertical grid lines drawn at every time-slot boundary in program rows. */
private val GridLineColor = Color.White.copy(alpha = 0.10f)

/**
 * Horizontal scale of the guide timeline: width in dp of one hour of schedule time.
 */
private const val TIME_SCALE_HOUR_WIDTH_DP = 320f

/**
 * Converts a raw duration in seconds to a [Dp] width using [TIME_SCALE_HOUR_WIDTH_DP].
 */
private fun durationToWidth(durationSeconds: Long): Dp {
    // Float division keeps fractions of an hour, so a 30-minute slot (1800 s) gives 0.5 h and 320
    // × 0.5 = 160 dp.
    val durationHours = durationSeconds / 3_600f
    return (TIME_SCALE_HOUR_WIDTH_DP * durationHours).dp
}

/**
 * Returns one tick timestamp every [SLOT_DURATION_SECONDS] in the visible window.
 *
 * Ticks are snapped to slot boundaries.
 */
fun buildTimelineTicks(visibleStart: Long, visibleEnd: Long): List<Long> {
    // Rounds the start down to a slot boundary, e.g. visibleStart 4000 with 1800-second slots
    // gives 2 × 1800 = 3600.
    val firstTickTimestamp = (visibleStart / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS
    // Rounds the end up to a boundary: visibleEnd 9000 gives (9000 + 1799) / 1800 = 5, so 9000.
    // With start 4000 the ticks are 3600, 5400, 7200 and 9000, both ends included.
    val lastTickTimestamp = ((visibleEnd + SLOT_DURATION_SECONDS - 1) / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS
    // A zero-width window on a boundary, e.g. start and end both 3600, yields the single tick 3600
    // instead of an empty list.
    if (lastTickTimestamp <= firstTickTimestamp) return listOf(firstTickTimestamp)
    return buildList { var timestamp = firstTickTimestamp; while (timestamp <= lastTickTimestamp) { add(timestamp); timestamp += SLOT_DURATION_SECONDS } }.ifEmpty { listOf(firstTickTimestamp) }
}

/**
 * A contiguous slice of the visible timeline.
 *
 * A segment with [program] == null represents a gap in the EPG.
 */
internal data class ProgramSegment(
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val program: EpgEntryEntity?,
) {
    /**
     * Width source for gap cells, which have no programme to take times from.
     */
    val durationSeconds: Long get() = stopTimestamp - startTimestamp
}

/**
 * Converts an ordered list of programs into a list of [ProgramSegment]s that
 * cover [visibleStart]..[visibleEnd], filling gaps with empty segments.
 */
private fun buildProgramSegments(
    programs: List<EpgEntryEntity>,
    visibleStart: Long,
    visibleEnd: Long,
): List<ProgramSegment> {
    // An empty or inverted window produces no segments, so the row has no cells.
    if (visibleEnd <= visibleStart) return emptyList()

    val result = mutableListOf<ProgramSegment>()
    // End of the part of the window covered so far; every segment added starts at or after it.
    var cursor = visibleStart

    // Expects programmes ordered by start and not overlapping, as the gap logic only compares each
    // start with the previous end.
    for (program in programs) {
        // Clips the programme to the window, e.g. programme 3000..4500 in window 3600..9000
        // becomes the segment 3600..4500.
        val segStart = maxOf(program.startTimestamp, visibleStart)
        val segEnd = minOf(program.stopTimestamp, visibleEnd)
        // Programmes wholly before or after the window add nothing and leave the cursor unchanged.
        if (segEnd <= visibleStart || segStart >= visibleEnd) continue

        // A hole between the previous segment and this programme becomes a gap segment with a null
        // programme.
        if (cursor < segStart) result += ProgramSegment(cursor, segStart, program = null)
        result += ProgramSegment(segStart, segEnd, program)
        cursor = segEnd
    }

    // Closes the window with a trailing gap; with no programmes at all the row is one gap from
    // visibleStart to visibleEnd.
    if (cursor < visibleEnd) result += ProgramSegment(cursor, visibleEnd, program = null)
    return result
}

/**
 * Returns the first EPG entry whose [start, stop) window contains [now].
 */
private fun currentProgram(programs: List<EpgEntryEntity>, now: Long): EpgEntryEntity? =
    programs.firstOrNull { now in it.startTimestamp until it.stopTimestamp }

/** Returns the current program, or else the first entry starting at or after [now]. */
private fun findNowOrNextProgram(programs: List<EpgEntryEntity>, now: Long): EpgEntryEntity? =
    currentProgram(programs, now) ?: programs.firstOrNull { it.startTimestamp >= now }

/**
 * Returns the [EpgEntryEntity] for visibleStart..visibleEnd: the entry whose
 * half-open interval `[start, stop)` contains [visibleStart], else the first entry
 * intersecting the window, else the current or next program relative to [now].
 */
fun programForVisibleWindow(
    programs: List<EpgEntryEntity>,
    visibleStart: Long,
    visibleEnd: Long,
    now: Long,
): EpgEntryEntity? {
    // An empty EPG list gives no programme, so callers fall back to channel-level text.
    if (programs.isEmpty()) return null
    // Half-open match: with visibleStart 5400, a programme 3600..5400 does not qualify, but one
    // starting at 5400 does.
    val startingAtBoundary = programs.firstOrNull { visibleStart in it.startTimestamp until it.stopTimestamp }
    if (startingAtBoundary != null) return startingAtBoundary
    // Falls back to any programme overlapping the window, then to the now-or-next programme, which
    // may lie entirely outside the window.
    return programs.firstOrNull { it.startTimestamp < visibleEnd && it.stopTimestamp > visibleStart }
        ?: findNowOrNextProgram(programs, now)
}

/**
 * Draws thin vertical grid lines at [tickWidth] intervals synced with the
 * horizontal scroll position of [state].
 *
 * - [state]: the [LazyListState] of the scrolling time row.
 * - [tickWidth]: [Dp] width between adjacent ticks
 * - [color] line stroke color.
 *
 * Only ticks within the visible range are painted.
 */
@Composable
private fun timeSlotGridLines(
    state: LazyListState,
    tickWidth: Dp,
    color: Color = GridLineColor,
): Modifier {
    // Tick width is turned into pixels once per composition; the draw lambda below reads the
    // scroll state on every draw.
    val density = LocalDensity.current
    val tickPx = with(density) { tickWidth.toPx() }
    // A zero or negative tick width would make the index maths below divide by zero, so no lines
    // are drawn.
    if (tickPx <= 0f) return Modifier
    return Modifier.drawBehind {
        val lineWidth = 1.dp.toPx()
        // Counts scrolled pixels as whole items times tickPx, which holds only when each item is
        // exactly one tick wide. Example: item 3, tickPx 400, offset 120 gives 1320 px.
        val totalOffsetPx = state.firstVisibleItemIndex * tickPx + state.firstVisibleItemScrollOffset

        // Index range of first and last fully or partially visible ticks.
        val firstTickIndex = (totalOffsetPx / tickPx).toInt() - 1
        // Covers the width plus spare ticks on each side, e.g. firstTickIndex 2 and a 1200 px
        // width gives 2..8.
        val lastTickIndex = firstTickIndex + (size.width / tickPx).toInt() + 3

        for (index in firstTickIndex..lastTickIndex) {
            // Tick 2 in the example above lands at 800 − 1320 = −520 px and is skipped; tick 3
            // lands at −120 px and is drawn.
            val x = index * tickPx - totalOffsetPx
            if (x in -tickPx..(size.width + tickPx)) {
                drawLine(
                    color = color,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = lineWidth,
                )
            }
        }
    }
}

/**
 * Time headers row with group name label spanning full width.
 * Shows time indicators, each one 30 minutes wide.
 */
@Composable
private fun TimeHeadersRow(
    groupName: String,
    timeTicks: List<Long>,
    horizontalScrollState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Remembered once, so the locale and time zone in effect at first composition are used for all
    // header labels.
    val timeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    // One slot is 160 dp at 320 dp per hour, the same width each header item gets below.
    val timeIndicatorWidth = remember { durationToWidth(SLOT_DURATION_SECONDS) }
    // 80 dp, the left shift applied to the header's LazyRow.
    val halfIndicatorWidth = remember { timeIndicatorWidth / 2 }
    
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Group name label - fixed width
        Box(
            modifier = Modifier
                .width(182.dp)
                .background(Color(0xFF111111))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Label text comes from the caller; TvGuideSection passes the category name or "All
            // Channels".
            Text(
                text = groupName,
                color = Color(0xFF0066FF),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        
        // Time indicators row - scrolls in sync with programs
        Box(
            modifier = Modifier
                .weight(1f)
                .background(Color(0xFF111111))
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Uses the same LazyListState as every channel row's LazyRow, so scrolling it moves
            // all rows with the header. The offset makes each label's box start half a slot left
            // of its tick's position.
            LazyRow(
                // Shifted left by half a tick width
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = -halfIndicatorWidth),
                state = horizontalScrollState,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tick timestamps are distinct slot boundaries, so they serve directly as stable
                // item keys.
                items(
                    timeTicks,
                    key = { it },
                    contentType = { "time_header" }
                ) { tick ->
                    Box(
                        modifier = Modifier
                            .width(timeIndicatorWidth)
                            .height(32.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The tick is epoch seconds, so 15:30 local time reads "3:30 PM" in an
                        // English locale.
                        Text(
                            text = timeFormat.format(Date(tick * 1000)),
                            color = TvGuideColors.HeaderTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

// Channel guide: keeps focus, scroll position and visible-channel tracking in step with the UI state.
@Composable
fun TvGuideSection(
    uiState: HomeUiState,
    resumeFocusChannelId: String?,
    playingChannelId: String?,
    onChannelSelected: (LiveStreamEntity) -> Unit,
    onChannelFocused: (LiveStreamEntity) -> Unit,
    onProgramFocused: (LiveStreamEntity, EpgEntryEntity?) -> Unit,
    onFocusAreaChanged: (FocusArea) -> Unit,
    onTimeRangeChanged: (Long, Long) -> Unit,
    currentTime: Long,
    horizontalScrollState: LazyListState,
    channelListState: LazyListState,
    onResumeFocusConsumed: () -> Unit,
    onVisibleChannelsChanged: ((List<String>) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Scope for the scroll-and-focus work started from the key handler, which cannot suspend
    // itself.
    val coroutineScope = rememberCoroutineScope()
    // Time of the last accepted up/down key; keys within 90 ms of it are consumed but ignored.
    var lastVerticalNavTime by remember { mutableLongStateOf(0L) }
    val verticalNavThrottleMs = 90L
    // Ticks are rebuilt only when the visible window's bounds change.
    val timeTicks = remember(uiState.visibleTimeStart, uiState.visibleTimeEnd) {
        buildTimelineTicks(uiState.visibleTimeStart, uiState.visibleTimeEnd)
    }
    // streamId-to-FocusRequester map passed down to row content. The effects below look up a
    // channel's requester here before requesting focus.
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    // Throttle state for visible-channel reports: time of the last report and the set that was
    // reported.
    var lastVisibleChannelsUpdate by remember { mutableLongStateOf(0L) }
    var lastVisibleStreamIds by remember { mutableStateOf<Set<String>?>(null) }
    val visibleChannelsThrottleMs = 300L

    val channels = uiState.channels

    // Maps streamId to list position; if two channels share a streamId, associate keeps the later
    // index.
    val channelIndexMap = remember(channels) {
        channels.withIndex().associate { it.value.streamId to it.index }
    }
    // Derive which channels are currently visible/near-visible (with buffer)
    val visibleChannelIds by remember(
        channelListState.firstVisibleItemIndex,
        channelListState.layoutInfo.visibleItemsInfo.size,
        channels.size,
        uiState.focusedChannel?.streamId
    ) {
        // The remember keys rebuild this derived state when the first visible index, the visible
        // item count, the channel count or the focused channel changes. Inside, it reads the
        // current layout info.
        derivedStateOf {
            val layoutInfo = channelListState.layoutInfo
            val visibleItems: List<LazyListItemInfo> = layoutInfo.visibleItemsInfo
            val visibleStreamIds = mutableSetOf<String>()

            // Add visible items with buffer (2 items before/after)
            if (visibleItems.isNotEmpty() && channels.isNotEmpty()) {
                // Example: visible rows 10..17 with a buffer of 2 give indices 8..19, clipped to
                // the list.
                val bufferSize = 2
                val firstVisible = visibleItems.first().index
                val lastVisible = visibleItems.last().index
                val start = max(0, firstVisible - bufferSize)
                // Clipping keeps indices valid near the list ends, e.g. 40 channels and last
                // visible 39 gives 39, not 41.
                val end = min(channels.size - 1, lastVisible + bufferSize)

                for (i in start..end) {
                    visibleStreamIds.add(channels[i].streamId)
                }
            }

            // Always include focused channel regardless of scroll position
            uiState.focusedChannel?.streamId?.let { visibleStreamIds.add(it) }
            // May hold only the focused channel when nothing is laid out yet, or be empty when
            // there is no focused channel.
            visibleStreamIds
        }
    }

    // Compute program-for-window lazily — only for visible channels
    val windowProgramsState = remember(visibleChannelIds, uiState.channelEpgData, uiState.visibleTimeStart, uiState.visibleTimeEnd, currentTime) {
        // Looks up the window programme only for channels in the visible set; other channels have
        // no map entry, so lookups for them return null.
        derivedStateOf {
            val result = mutableMapOf<String, EpgEntryEntity?>()
            for (channelId in visibleChannelIds) {
                // A channel without EPG data gets an empty list and therefore maps to null.
                result[channelId] = programForVisibleWindow(
                    uiState.channelEpgData[channelId].orEmpty(),
                    uiState.visibleTimeStart,
                    uiState.visibleTimeEnd,
                    currentTime
                )
            }
            result
        }
    }
    // The state object itself is passed to the row content, while this delegate gives the key
    // handler the current map.
    val windowPrograms by windowProgramsState

    // Keyed on the layout info object, so it re-runs after layout changes such as each scroll
    // step, as well as on channel or focus changes.
    LaunchedEffect(channelListState.layoutInfo, channels, uiState.focusedChannel) {
        val layoutInfo = channelListState.layoutInfo
        val visibleItems = layoutInfo.visibleItemsInfo
        // With no channels there are no indices to map, and nothing is reported.
        if (channels.isEmpty()) return@LaunchedEffect

        // Compute visible indices with buffer (2 channels above/below viewport)
        val visibleStreamIds = mutableSetOf<String>()
        // Same two-row buffer as the derived set above, recomputed here so the report follows the
        // latest layout.
        if (visibleItems.isNotEmpty()) {
            val bufferSize = 2
            val firstVisible = visibleItems.first().index
            val lastVisible = visibleItems.last().index
            val start = max(0, firstVisible - bufferSize)
            val end = min(channels.size - 1, lastVisible + bufferSize)

            for (i in start..end) {
                visibleStreamIds.add(channels[i].streamId)
            }
        }

        // Always include focused channel regardless of scroll position
        uiState.focusedChannel?.streamId?.let { visibleStreamIds.add(it) }

        // Throttle: update only every 300ms and only if set changed
        val now = SystemClock.uptimeMillis()
        // Reports only a changed, non-empty set at least 300 ms after the previous report. A
        // change inside that interval is sent only if a later re-run of this effect falls after
        // it.
        if (visibleStreamIds != lastVisibleStreamIds &&
            now - lastVisibleChannelsUpdate >= visibleChannelsThrottleMs &&
            visibleStreamIds.isNotEmpty()
        ) {
            lastVisibleChannelsUpdate = now
            // Stored as a separate set so the next run compares against exactly what was reported.
            lastVisibleStreamIds = visibleStreamIds.toSet()
            // The callback is optional; with null, only the throttle state is updated.
            onVisibleChannelsChanged?.invoke(visibleStreamIds.toList())
        }
    }

    // Re-runs when the navigation mode, the channel list or the resume target changes, for example
    // after a category switch replaces the channels.
    LaunchedEffect(uiState.navigationMode, channels, resumeFocusChannelId) {
        // The category list (GROUPS) swaps the channels under the focused row, so focus is put
        // back then too, or the list would get no more keys.
        if (uiState.navigationMode == NavigationMode.MAIN_MENU) return@LaunchedEffect
        if (channels.isEmpty()) return@LaunchedEffect

        // Picks the focus target in order: resume channel, playing channel, selected channel, then
        // the first channel. An id missing from the current list falls through to the next choice.
        val target = when {
            resumeFocusChannelId != null -> channels.firstOrNull { it.streamId == resumeFocusChannelId }
            else -> null
        } ?: playingChannelId?.let { id -> channels.firstOrNull { it.streamId == id } }
            ?: uiState.selectedChannel?.let { channel -> channels.firstOrNull { it.streamId == channel.streamId } }
            ?: channels.firstOrNull()

        if (target != null) {
            // The index map is built from the same channel list, so a found target normally has an
            // index.
            val index = channelIndexMap[target.streamId] ?: return@LaunchedEffect
            // Only scroll if the target channel is not already visible
            val isTargetVisible = channelListState.layoutInfo.visibleItemsInfo.any { it.index == index }
            if (!isTargetVisible) {
                channelListState.scrollToItem(index)
            }
            // If the row's requester is not in the map yet, no focus is requested and the resume
            // id is not consumed.
            focusRequesters[target.streamId]?.let { requester ->
                yield()
                requester.requestFocus()
                // The resume request counts as handled only when the resume channel was the one
                // focused, not a fallback.
                if (resumeFocusChannelId == target.streamId) {
                    onResumeFocusConsumed()
                }
            }
        }
    }

    // New programmes of the focused channel re-key its row's cells, which drops a focused cell and
    // leaves nothing focused; focus goes back to that channel's row.
    LaunchedEffect(uiState.focusedChannel?.let { uiState.channelEpgData[it.streamId] }) {
        // Only re-focuses when focus was in the programme cells; this effect is keyed on the
        // focused channel's EPG list instance.
        if (uiState.focusArea != FocusArea.PROGRAMS) return@LaunchedEffect
        // Focus goes to the channel row's requester, from which the row moves focus on into a
        // programme cell.
        uiState.focusedChannel?.let { focusRequesters[it.streamId]?.requestFocus() }
    }

    // Handles up/down key events that reach the column from a focused descendant, moving by list
    // index with wrap-around instead of leaving it to default focus search.
    Column(modifier = modifier.padding(0.dp).onKeyEvent { event ->
            if (uiState.navigationMode != NavigationMode.GUIDE) return@onKeyEvent false
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            if (event.key != Key.DirectionUp && event.key != Key.DirectionDown) return@onKeyEvent false

            // With no channels the key is not consumed.
            if (channels.isEmpty()) return@onKeyEvent false

            // Short-circuit if scroll is already in progress
            if (channelListState.isScrollInProgress) return@onKeyEvent true

            val now = SystemClock.uptimeMillis()
            // Example: a key at 1000 ms is accepted, one at 1050 ms is consumed and ignored, one
            // at 1095 ms is accepted.
            if (now - lastVerticalNavTime < verticalNavThrottleMs) {
                return@onKeyEvent true
            }
            lastVerticalNavTime = now

            // Uses the focused channel, else the selected one; an unknown or null id maps to index
            // 0.
            val currentId = uiState.focusedChannel?.streamId ?: uiState.selectedChannel?.streamId
            val currentIndex = channelIndexMap[currentId] ?: 0
            val targetIndex = when (event.key) {
                // Up on the first row wraps to the last, e.g. index 0 in 20 channels goes to 19.
                Key.DirectionUp -> if (currentIndex <= 0) channels.lastIndex else currentIndex - 1
                // Down on the last row wraps to the first, e.g. index 19 in 20 channels goes to 0.
                Key.DirectionDown -> if (currentIndex >= channels.lastIndex) 0 else currentIndex + 1
                else -> currentIndex
            }

            val targetChannel = channels.getOrNull(targetIndex) ?: return@onKeyEvent false
            // Logs the move with the target's streamId.
            Log.d("TvGuideFocus", "Vertical nav ${event.key}: from index=$currentIndex to $targetIndex (${targetChannel.streamId})")

            // Scroll to the target row, then move focus onto it
            coroutineScope.launch {
                // Runs in the background; the handler goes on without waiting for the scroll or
                // the focus request.
                scrollToChannelAndFocus(channelListState, targetIndex, focusRequesters, targetChannel)
            }

            // Update state immediately (before scroll completes)
            onFocusAreaChanged(FocusArea.CHANNELS)
            onChannelFocused(targetChannel)
            // Null if the target was outside the visible set when the map was built, e.g. after
            // wrapping from the first row to the last.
            val window = windowPrograms[targetChannel.streamId]
            onProgramFocused(targetChannel, window)
            // Consumes the key so default focus search does not also move focus.
            true
        }) {
        // Falls back to "All Channels" when no category is selected.
        TimeHeadersRow(
            groupName = uiState.selectedCategory?.categoryName ?: "All Channels",
            timeTicks = timeTicks,
            horizontalScrollState = horizontalScrollState,
            modifier = Modifier.fillMaxWidth()
        )

        // Stacks the now-line layer over the channel list so the line spans every row.
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = channelListState,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // One item per channel; the index handed to the row content is always within
                // channels.
                items(
                    count = channels.size,
                    key = TvGuideSectionItemKey(channelStreamIdKey, channels),
                    contentType = TvGuideSectionItemContentType(channelContentType, channels)
                ) { index ->
                    // One focus requester per channel, kept in the remembered map
                    TvGuideSectionItemContent(
                        channels, uiState, focusRequesters, horizontalScrollState, onChannelSelected, onChannelFocused,
                        onProgramFocused, currentTime, onFocusAreaChanged, playingChannelId, windowProgramsState
                    )(this, index)
                }
            }

            // Now indicator — lightweight vertical line
            val tickWidth = remember { durationToWidth(SLOT_DURATION_SECONDS) }
            // Captured here because the draw lambda converts dp values itself.
            val density = LocalDensity.current

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Tick and channel-column widths are converted to pixels on each draw,
                        // inside the drawing code.
                        val tickWidthPx = with(density) { tickWidth.toPx() }
                        val channelWidthPx = with(density) { 182.dp.toPx() }
                        if (tickWidthPx <= 0f) return@drawBehind
                        // A current time outside the visible window draws no line.
                        if (currentTime < uiState.visibleTimeStart || currentTime > uiState.visibleTimeEnd) return@drawBehind
                        // Same rounding as the first header tick, e.g. visibleTimeStart 4000 gives
                        // 3600.
                        val alignedSlot = (uiState.visibleTimeStart / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS
                        // Counts firstVisibleItemIndex as whole slots, as in the header's items.
                        // Example: index 1 and currentTime 6300 give 6300 − (3600 + 1800) = 900 s.
                        val slotOffsetSeconds = currentTime - (alignedSlot + (horizontalScrollState.firstVisibleItemIndex * SLOT_DURATION_SECONDS))
                        // 900 s is 0.25 h; at 320 dp per hour and density 2 that is 0.25 × 640 =
                        // 160 px.
                        val slotOffsetPx = slotOffsetSeconds / 3600f * (density.density * TIME_SCALE_HOUR_WIDTH_DP)
                        val scrollPx = horizontalScrollState.firstVisibleItemScrollOffset
                        val halfTickWidthPx = with(density) { (tickWidth / 2).toPx() }
                        // Continuing: 160 − scroll offset 40 + channel column 364 px (182 dp at
                        // density 2) = 484 px from the left edge.
                        val nowIndicatorX = slotOffsetPx - scrollPx + channelWidthPx
                        // Only draw when visible (outside channel column + within width)
                        if (nowIndicatorX < channelWidthPx || nowIndicatorX > size.width) return@drawBehind
                        val lineThickness = 1.dp.toPx()
                        // Draw only the vertical line
                        drawLine(
                            color = Color.White.copy(alpha = 0.15f),
                            start = Offset(nowIndicatorX, 0f),
                            end = Offset(nowIndicatorX, size.height),
                            strokeWidth = lineThickness
                        )
                    }
            )
        }
    }
}

// Each channel row: channel info on left, scrollable program cells on right
@Composable
internal fun ChannelGuideRow(
    channel: LiveStreamEntity,
    isSelected: Boolean,
    programs: List<EpgEntryEntity>,
    visibleTimeStart: Long,
    visibleTimeEnd: Long,
    horizontalScrollState: LazyListState,
    onChannelSelected: (LiveStreamEntity) -> Unit,
    onChannelFocused: (LiveStreamEntity) -> Unit,
    onProgramFocused: (LiveStreamEntity, EpgEntryEntity?) -> Unit,
    currentTime: Long,
    focusRequester: FocusRequester,
    onFocusAreaChanged: (FocusArea) -> Unit,
    windowProgram: EpgEntryEntity?,
    playingChannelId: String?
) {
    // Scope for focus requests made from within focus callbacks.
    val rowFocusScope = rememberCoroutineScope()
    // Compute segments
    val rowSegments = remember(channel.streamId, programs, visibleTimeStart, visibleTimeEnd) {
        buildProgramSegments(programs, visibleTimeStart, visibleTimeEnd)
    }
    // Key differentiates real programs from empty segments
    val onSegmentKey: (ProgramSegment) -> String = { segment ->
        val prog = segment.program
        if (prog != null) "p:${prog.channelId}:${prog.startTimestamp}" else "s:${segment.startTimestamp}"
    }
    // Long-lived FocusRequesters for each program segment (keyed by segment key)
    val segmentFocusRequesters = remember(channel.streamId) { mutableMapOf<String, FocusRequester>() }
    val focusRowHasPrograms = programs.isNotEmpty()
    // Drives the highlight of the channel info cell; it is true only while the row itself, not a
    // child cell, holds focus.
    var isRowFocused by remember {
        mutableStateOf(false)
    }
    // Time of the last focus-gain or focus-loss callback batch, shared by both so they debounce
    // each other.
    var lastFocusCallbackTime by remember { mutableLongStateOf(0L) }
    val debounceMs = 50L // prevent rapid duplicate callbacks
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF222222))
            .clickable { onChannelSelected(channel) }
            .focusRequester(focusRequester)
            .onFocusChanged { focusState ->
                isRowFocused = focusState.isFocused
                // On gaining focus itself, the row reports the channel and its window programme,
                // then hands focus on to a programme cell.
                if (focusState.isFocused) {
                    val now = android.os.SystemClock.uptimeMillis()
                    // A second change within 50 ms of the last callback batch is ignored, e.g.
                    // gains at 1000 and 1040 ms report once.
                    if (now - lastFocusCallbackTime > debounceMs) {
                        val windowName = windowProgram?.title ?: "none"
                        android.util.Log.d("TvGuideFocus", "Row focus gained channel=${channel.streamId} windowProgram=$windowName")
                        onFocusAreaChanged(FocusArea.CHANNELS)
                        onChannelFocused(channel)
                        onProgramFocused(channel, windowProgram)
                        // Moves focus from the row into the segment for the current time, so the
                        // row holds focus only briefly.
                        focusProgramForCurrentTime(rowSegments, channel, rowFocusScope, currentTime, segmentFocusRequesters, onSegmentKey)
                        lastFocusCallbackTime = now
                    }
                }
                // hasFocus is also true while the row itself is focused, so in that case the
                // current-time cell is requested a second time here.
                if (focusState.hasFocus) {
                    // Runs on every focus-hierarchy update, including when a child gains focus
                    focusProgramForCurrentTime(rowSegments, channel, rowFocusScope, currentTime, segmentFocusRequesters, onSegmentKey)
                }
                // Fires once focus has left the row and all its cells; the panel is then told
                // there is no focused programme.
                if (!focusState.isFocused && !focusState.hasFocus) {
                    // Check for focus clear with debounce
                    val now = android.os.SystemClock.uptimeMillis()
                    // Uses the same 50 ms debounce as focus gain, so a loss right after a gain is
                    // not reported.
                    if (now - lastFocusCallbackTime > debounceMs) {
                        android.util.Log.d("TvGuideFocus", "Row focus cleared channel=${channel.streamId}")
                        onProgramFocused(channel, null)
                        lastFocusCallbackTime = now
                    }
                }
            }
            .focusable()
        ,
        verticalAlignment = Alignment.Top
    ) {
        // ── Channel info cell (fixed width) ──
        Row(
            modifier = Modifier
                .width(182.dp)
                .height(44.dp)
                .padding(horizontal = 8.dp)
                .background(
                    if (isRowFocused) Color(0xFF0A3D66) else Color(0xFF222222),
                    RoundedCornerShape(4.dp)
                )
                .border(
                    width = if (isRowFocused) 1.dp else 0.dp,
                    color = if (isRowFocused) Color(0xFF4EA0FF) else Color.Transparent,
                    shape = RoundedCornerShape(4.dp)
                )
                .onFocusChanged(ChannelInfoFocusIgnored)
                .focusable(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Icons are loaded only for a non-null, non-empty streamIcon; otherwise a grey square
            // keeps the layout the same.
            if (!channel.streamIcon.isNullOrEmpty()) {
                val context = LocalContext.current
                // The request is rebuilt only when the icon source changes, and it asks Coil for a
                // 64-pixel image.
                val iconRequest = remember(channel.streamIcon) {
                    ImageRequest.Builder(context)
                        .data(channel.streamIcon)
                        .size(64)
                        .crossfade(false)
                        .build()
                }
                // Shows the channel icon at 32 dp, clipped to rounded corners.
                AsyncImage(
                    model = iconRequest,
                    contentDescription = channel.name,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                )
            } else {
                // Same size and shape as the icon, so channel names line up across rows.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF333333))
                )
            }

            // Takes the space left after the icon; a long name is cut with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Holds the channel name and, for the playing channel, the play marker.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Kept to one line so every row keeps its 44 dp height.
                    Text(
                        text = channel.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Marks the row whose streamId equals the playing channel's id.
                    if (channel.streamId == playingChannelId) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Currently playing",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF0066FF)
                        )
                    }
                }
            }
        }

        // ── Program cells (scrolled horizontally through the shared state) ──
        Box(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .padding(horizontal = 0.dp)
        ) {
            // User scrolling is off, so this row moves only through the shared state that it
            // shares with the header and the other rows.
            LazyRow(
                state = horizontalScrollState,
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
                userScrollEnabled = false
            ) {
                // One item per segment, gaps included, so the cells cover the whole visible
                // window.
                items(
                    count = rowSegments.size,
                    key = ChannelGuideRowItemKey(ChannelGuideRowSegmentKey(onSegmentKey), rowSegments),
                    contentType = ChannelGuideRowContentType(ChannelGuideRowSegmentType, rowSegments)
                ) { index ->
                    val segment = rowSegments[index]
                    // Programme keys look like "p:<channelId>:<start>", gap keys like "s:3600" for
                    // a gap from 3600, so a gap and a programme starting together get different
                    // keys.
                    val segmentKey = onSegmentKey(segment)
                    // A requester kept for as long as its key does not change, so
                    // focusProgramForCurrentTime can find it in the map.
                    val segmentRequester = remember(segmentKey) { FocusRequester() }
                    // Store in shared map so we can focus later when row gains focus
                    segmentFocusRequesters[segmentKey] = segmentRequester
                    // Kept per cell to drive its highlight and raise its z-order above its
                    // neighbours while focused.
                    var segmentFocused by remember { mutableStateOf(false) }
                    val showProgram = segment.program
                    if (showProgram != null) {
                        // isAiring compares by identity, so only the same object chosen as the
                        // window programme is shaded as airing.
                        ProgramCell(
                            program = showProgram,
                            startTime = segment.startTimestamp,
                            endTime = segment.stopTimestamp,
                            isFocused = segmentFocused,
                            isAiring = showProgram === windowProgram,
                            modifier = Modifier
                                .zIndex(if (segmentFocused) 1f else 0f)
                                .focusRequester(segmentRequester)
                                .onFocusChanged { focusState ->
                                    segmentFocused = focusState.isFocused
                                    // A focused programme cell switches the focus area to PROGRAMS
                                    // and reports that programme.
                                    if (focusState.isFocused) {
                                        onFocusAreaChanged(FocusArea.PROGRAMS)
                                        onChannelFocused(channel)
                                        onProgramFocused(channel, showProgram)
                                    }
                                }
                        )
                    } else {
                        // A gap cell is focusable too, so D-pad moves can pass through stretches
                        // with no data.
                        GuideSegmentPlaceholder(
                            channel = channel,
                            segment = segment,
                            isFirstRow = false,
                            isLastRow = false,
                            onFocusChanged = { focusState ->
                                segmentFocused = focusState.isFocused
                                if (focusState.isFocused) {
                                    // A focused gap reports its channel with no programme.
                                    onFocusAreaChanged(FocusArea.PROGRAMS)
                                    onChannelFocused(channel)
                                    onProgramFocused(channel, null)
                                }
                            },
                            isFocused = segmentFocused,
                            modifier = Modifier
                                .zIndex(if (segmentFocused) 1f else 0f)
                                .focusRequester(segmentRequester)
                                .onFocusChanged { focusState ->
                                    segmentFocused = focusState.isFocused
                                    if (focusState.isFocused) {
                                        onFocusAreaChanged(FocusArea.PROGRAMS)
                                        onChannelFocused(channel)
                                        onProgramFocused(channel, null)
                                    }
                                }
                        )
                    }
                }
            }
        }
    }
}

/** Colours of the guide's time header. */
object TvGuideColors {
    /**
     * Light grey used for the header's time labels.
     */
    val HeaderTextPrimary = Color(0xFFE6E6E6)
}

// One programme of a channel row, as wide as its time span on the guide's scale.
@Composable
private fun ProgramCell(
    program: EpgEntryEntity,
    startTime: Long,
    endTime: Long,
    isFocused: Boolean,
    isAiring: Boolean,
    modifier: Modifier = Modifier
) {
    // Width uses the clipped segment times, e.g. a 3000..4500 programme in a window from 3600
    // covers 900 s, which is 80 dp.
    Box(
        modifier = modifier
            .focusable()
            .width(durationToWidth(endTime - startTime))
            .height(44.dp)
            .background(if (isFocused) Color(0xFF0A3D66) else if (isAiring) Color(0xFF2A2F38) else Color(0xFF1A1A1A))
            .border(if (isFocused) 1.dp else 0.dp, if (isFocused) Color(0xFF4EA0FF) else Color.Transparent)
            .drawBehind(ChannelGuideRowDividerDrawer)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Titles are cut to one line to fit the 44 dp cell.
        Text(
            text = program.title,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isFocused || isAiring) Color.White else Color.LightGray,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// A stretch of a channel row without EPG data.
@Composable
private fun GuideSegmentPlaceholder(
    channel: LiveStreamEntity,
    segment: ProgramSegment,
    isFirstRow: Boolean,
    isLastRow: Boolean,
    onFocusChanged: (FocusState) -> Unit,
    isFocused: Boolean,
    modifier: Modifier = Modifier
) {
    // Width comes from the gap's duration, e.g. a 1800-second gap is 160 dp wide.
    Box(
        modifier = modifier
            .onFocusChanged(onFocusChanged)
            .focusable()
            .width(durationToWidth(segment.durationSeconds))
            .height(44.dp)
            .background(if (isFocused) Color(0xFF0A3D66) else Color(0xFF151515))
            .drawBehind(ChannelGuideRowDividerDrawer)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Fixed text shown for every gap, whatever its length.
        Text(
            text = "No information",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
            maxLines = 1
        )
    }
}

// Moves focus to the program airing at the current time. Falls back to the first segment that
// has a program, then to the first segment of the row.
private fun focusProgramForCurrentTime(
    segments: List<ProgramSegment>,
    channel: LiveStreamEntity,
    coroutineScope: CoroutineScope,
    currentTime: Long,
    segmentFocusRequesters: Map<String, FocusRequester>,
    segmentKey: (ProgramSegment) -> String,
) {
    // Tests the programme's full start and stop, not the clipped segment; e.g. currentTime 4000
    // picks the programme 3600..5400.
    val target = segments.firstOrNull { segment ->
        val program = segment.program
        program != null && program.startTimestamp <= currentTime && currentTime < program.stopTimestamp
    } ?: segments.firstOrNull { it.program != null } ?: segments.firstOrNull()
    if (target != null) {
        // A segment whose cell has not been composed has no requester, and then no focus is
        // requested.
        val requester = segmentFocusRequesters[segmentKey(target)]
        if (requester != null) {
            val targetLabel = target.program?.title ?: "Gap"
            Log.d(
                "TvGuideFocus",
                "Requesting program focus channel=${channel.streamId} start=${target.startTimestamp} label=$targetLabel",
            )
            // Focus is requested in a coroutine rather than directly inside the focus callback
            // that called this.
            coroutineScope.launch {
                requester.requestFocus()
            }
        }
    }
}

/**
 * Shows title, time range, progress and description for the focused programme when it belongs to
 * the selected channel, otherwise for that channel's window programme.
 */
@Composable
fun ProgramInfoPanel(
    selectedChannel: LiveStreamEntity?,
    focusedProgram: EpgEntryEntity?,
    focusedProgramChannelId: String?,
    programs: List<EpgEntryEntity>,
    currentTime: Long,
    visibleTimeStart: Long,
    visibleTimeEnd: Long,
    modifier: Modifier = Modifier
) {
    // A programme focused on another channel is ignored, so the panel keeps describing the
    // selected channel.
    val displayProgram = if (focusedProgram != null && focusedProgramChannelId == selectedChannel?.streamId) {
        focusedProgram
    } else {
        programForVisibleWindow(programs, visibleTimeStart, visibleTimeEnd, currentTime)
    }

    // Falls back from programme title to channel name to a fixed text.
    val title = displayProgram?.title ?: selectedChannel?.name ?: "No program selected"
    val description = displayProgram?.description ?: "No description available"
    
    // Example: programme 3600..5400 at currentTime 4050 gives 450 / 1800 = 0.25. A programme that
    // has not started is clamped to 0, an ended one to 1.
    val progress = if (displayProgram != null) {
        val totalDuration = displayProgram.stopTimestamp - displayProgram.startTimestamp
        val elapsed = currentTime - displayProgram.startTimestamp
        (elapsed.toFloat() / totalDuration.toFloat()).coerceIn(0f, 1f)
    } else 0f

    // The time range is empty text when there is no programme, which also makes the measured width
    // 0.
    val timeText = if (displayProgram != null) {
        "${formatTime(displayProgram.startTimestamp)} - ${formatTime(displayProgram.stopTimestamp)}"
    } else {
        ""
    }

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val bodySmall = MaterialTheme.typography.bodySmall

    // Rendered width of the time range, used to size the progress bar beneath it
    val timeDp = remember(timeText) {
        // Measures the rendered width of the time range in the bodySmall style, in dp.
        if (timeText.isEmpty()) 0.dp else with(density) {
            textMeasurer.measure(AnnotatedString(timeText), bodySmall).size.width.toDp()
        }
    }

    // The bar is 55% of the text width with a 32 dp floor, e.g. text 120 dp gives 66 dp.
    val barWidth = if (timeDp <= 0.dp) 0.dp else (timeDp * 0.55f).coerceIn(32.dp, timeDp)

    // Stacks title, time row and description with 6 dp spacing.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Titles may take two lines before ellipsis.
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        
        // Places the time range beside its progress bar.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Without a programme, a "No upcoming program" line replaces time and bar.
            if (displayProgram != null) {
                Text(
                    text = timeText,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
                // progress is already clamped to 0..1 above.
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .width(barWidth)
                        .height(2.dp),
                    color = Color(0xFF0066FF),
                    trackColor = Color.Gray.copy(alpha = 0.2f)
                )
            } else {
                Text(
                    text = "No upcoming program",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
        
        // Descriptions are cut after three lines.
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * 12-hour label of epoch seconds in the default locale and time zone, with a new formatter per
 * call.
 */
private fun formatTime(timestamp: Long): String {
    val date = Date(timestamp * 1000)
    val format = SimpleDateFormat("h:mm a", Locale.getDefault())
    return format.format(date)
}

/**
 * 24-hour range of a programme, e.g. a programme from 15:00 to 15:30 local time reads "15:00 -
 * 15:30".
 */
fun formatProgramTime(program: EpgEntryEntity): String {
    val start = Date(program.startTimestamp * 1000)
    val end = Date(program.stopTimestamp * 1000)
    val format = SimpleDateFormat("HH:mm", Locale.getDefault())
    return "${format.format(start)} - ${format.format(end)}"
}
