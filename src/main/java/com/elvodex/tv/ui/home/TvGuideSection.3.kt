package com.elvodex.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Icon
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity

// Each channel row: channel info on left, scrollable program cells on right
@Composable
private fun ChannelGuideRow(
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
    val rowFocusScope = rememberCoroutineScope()
    // Compute segments
    val rowSegments = remember(channel.streamId, programs, visibleTimeStart, visibleTimeEnd) {
        buildProgramSegments(programs, visibleTimeStart, visibleTimeEnd)
    }
    // Key differentiates real programs from empty segments
    val onSegmentKey: (ProgramSegment) -> String = { segment ->
        val prog = segment.program
        if (prog != null) "p:${prog.streamId}:${prog.startTimestamp}" else "s:${segment.startTime}"
    }
    // Long-lived FocusRequesters for each program segment (keyed by segment key)
    val segmentFocusRequesters = remember(channel.streamId) { mutableMapOf<String, FocusRequester>() }
    val focusRowHasPrograms = programs.isNotEmpty()
    var isRowFocused by remember {
        mutableStateOf(false)
    }
    var lastFocusCallbackTime by remember { mutableLongStateOf(0L) }
    // One timestamp is shared by the gain and clear paths, so a clear that follows a gain within
    // 50 ms is dropped, and the reverse. It starts at 0, so the first event always passes.
    val debounceMs = 50L // prevent rapid duplicate callbacks
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF222222))
            .clickable { onChannelSelected(channel) }
            .focusRequester(focusRequester)
            .onFocusChanged { focusState ->
                isRowFocused = focusState.isFocused
                if (focusState.isFocused) {
                    val now = android.os.SystemClock.uptimeMillis()
                    // Only the debounced path reports the area, channel and window program. The
                    // area is set before the callbacks so listeners see CHANNELS when the channel
                    // and program arrive.
                    if (now - lastFocusCallbackTime > debounceMs) {
                        val windowName = windowProgram?.title ?: "none"
                        android.util.Log.d("TvGuideFocus", "Row focus gained channel=${channel.streamId} windowProgram=$windowName")
                        onFocusAreaChanged(FocusArea.CHANNELS)
                        onChannelFocused(channel)
                        // windowProgram may be null, in which case listeners receive null just as
                        // they do on focus clear.
                        onProgramFocused(channel, windowProgram)
                        // Focus then moves from the row into the segment for currentTime through
                        // the remembered requesters.
                        focusProgramForCurrentTime(rowSegments, channel, rowFocusScope, currentTime, segmentFocusRequesters, onSegmentKey)
                        lastFocusCallbackTime = now
                    }
                }
                // hasFocus is also true when the row itself is focused, so on a gain this runs as
                // well as the debounced call above. It also runs when a child cell takes focus.
                if (focusState.hasFocus) {
                    // Runs on every focus-hierarchy update, including when a child gains focus
                    focusProgramForCurrentTime(rowSegments, channel, rowFocusScope, currentTime, segmentFocusRequesters, onSegmentKey)
                }
                // Reached only when neither the row nor any of its cells holds focus, so moving
                // between cells of the same row never reports a cleared program.
                if (!focusState.isFocused && !focusState.hasFocus) {
                    // Check for focus clear with debounce
                    val now = android.os.SystemClock.uptimeMillis()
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
                .onFocusChanged { }
                .focusable(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null or empty icon draws a grey 32 dp box instead, so the name column stays
            // aligned across rows.
            if (!channel.streamIcon.isNullOrEmpty()) {
                val context = LocalContext.current
                // The request is keyed on the icon so recomposition does not rebuild it. Decoding
                // at 64 px covers the 32 dp slot at a density of 2 (32 × 2 = 64).
                val iconRequest = remember(channel.streamIcon) {
                    ImageRequest.Builder(context)
                        .data(channel.streamIcon)
                        .size(64)
                        .crossfade(false)
                        .build()
                }
                AsyncImage(
                    model = iconRequest,
                    contentDescription = channel.name,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF333333))
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = channel.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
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
            // User scrolling is off, so the row moves only through the shared
            // horizontalScrollState. Every row then scrolls together and stays aligned in time.
            LazyRow(
                state = horizontalScrollState,
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
                userScrollEnabled = false
            ) {
                // The "p:" and "s:" prefixes keep a program and an empty gap that start at the
                // same time from sharing a LazyRow key. contentType lets program and placeholder
                // items be recycled separately.
                items(
                    items = rowSegments,
                    key = { segment -> onSegmentKey(segment) },
                    contentType = { segment -> if (segment.program != null) "program" else "segment" }
                ) { segment ->
                    val segmentKey = onSegmentKey(segment)
                    // The requester is kept per segment key and written into the map on each
                    // composition, so the map always holds the requester currently attached to
                    // that key.
                    val segmentRequester = remember(segmentKey) { FocusRequester() }
                    // Store in shared map so we can focus later when row gains focus
                    segmentFocusRequesters[segmentKey] = segmentRequester
                    // Per-item focus state drives zIndex, so the focused cell draws over its
                    // neighbours.
                    var segmentFocused by remember { mutableStateOf(false) }
                    val showProgram = segment.program
                    if (showProgram != null) {
                        // isAiring compares by reference, so only the exact windowProgram instance
                        // is marked, not an equal copy.
                        ProgramCell(
                            program = showProgram,
                            startTime = segment.startTime,
                            endTime = segment.endTime,
                            isFocused = segmentFocused,
                            isAiring = showProgram === windowProgram,
                            modifier = Modifier
                                .zIndex(if (segmentFocused) 1f else 0f)
                                .focusRequester(segmentRequester)
                                .onFocusChanged { st ->
                                    segmentFocused = st.isFocused
                                    if (st.isFocused) {
                                        // Cell focus reports PROGRAMS before the channel and
                                        // program, the same order the row uses for CHANNELS.
                                        onFocusAreaChanged(FocusArea.PROGRAMS)
                                        onChannelFocused(channel)
                                        onProgramFocused(channel, showProgram)
                                    }
                                }
                        )
                    } else {
                        GuideSegmentPlaceholder(
                            channel = channel,
                            segment = segment,
                            isFirstRow = false,
                            isLastRow = false,
                            onFocusChanged = { st ->
                                segmentFocused = st.isFocused
                                if (st.isFocused) {
                                    // Empty segments report a null program so listeners treat a
                                    // gap like having no program.
                                    onFocusAreaChanged(FocusArea.PROGRAMS)
                                    onChannelFocused(channel)
                                    onProgramFocused(channel, null)
                                }
                            },
                            isFocused = segmentFocused,
                            modifier = Modifier
                                .zIndex(if (segmentFocused) 1f else 0f)
                                .focusRequester(segmentRequester)
                                .onFocusChanged { st ->
                                    segmentFocused = st.isFocused
                                    if (st.isFocused) {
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
