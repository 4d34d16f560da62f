package com.elvodex.tv.ui.home

import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlin.math.max
import kotlin.math.min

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
    val coroutineScope = rememberCoroutineScope()
    var lastVerticalNavTime by remember { mutableLongStateOf(0L) }
    val verticalNavThrottleMs = 90L
    // Ticks are rebuilt only when the visible window bounds change.
    val timeTicks = remember(uiState.visibleTimeStart, uiState.visibleTimeEnd) {
        buildTimelineTicks(uiState.visibleTimeStart, uiState.visibleTimeEnd)
    }
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    var lastVisibleChannelsUpdate by remember { mutableLongStateOf(0L) }
    var lastVisibleStreamIds by remember { mutableStateOf<Set<String>?>(null) }
    val visibleChannelsThrottleMs = 300L

    val channels = uiState.channels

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
        derivedStateOf {
            val layoutInfo = channelListState.layoutInfo
            val visibleItems: List<LazyListItemInfo> = layoutInfo.visibleItemsInfo
            val visibleStreamIds = mutableSetOf<String>()

            // Add visible items with buffer (2 items before/after)
            if (visibleItems.isNotEmpty() && channels.isNotEmpty()) {
                val bufferSize = 2
                val firstVisible = visibleItems.first().index
                val lastVisible = visibleItems.last().index
                val start = max(0, firstVisible - bufferSize)
                // Clamped to the list bounds so the 2-row buffer never indexes past either end.
                val end = min(channels.size - 1, lastVisible + bufferSize)

                for (i in start..end) {
                    visibleStreamIds.add(channels[i].streamId)
                }
            }

            // Always include focused channel regardless of scroll position
            uiState.focusedChannel?.streamId?.let { visibleStreamIds.add(it) }
            visibleStreamIds
        }
    }

    // Compute program-for-window lazily — only for visible channels
    val windowPrograms by remember(visibleChannelIds, uiState.channelEpgData, uiState.visibleTimeStart, uiState.visibleTimeEnd, currentTime) {
        derivedStateOf {
            val result = mutableMapOf<String, EpgEntryEntity?>()
            for (channelId in visibleChannelIds) {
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

    // Keyed on layout info, so this reruns on every layout change while scrolling.
    LaunchedEffect(channelListState.layoutInfo, channels, uiState.focusedChannel) {
        val layoutInfo = channelListState.layoutInfo
        val visibleItems = layoutInfo.visibleItemsInfo
        if (channels.isEmpty()) return@LaunchedEffect

        // Compute visible indices with buffer (2 channels above/below viewport)
        val visibleStreamIds = mutableSetOf<String>()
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
        // Empty sets are never reported. A change inside the 300 ms window is dropped until a
        // later layout change reruns this.
        if (visibleStreamIds != lastVisibleStreamIds &&
            now - lastVisibleChannelsUpdate >= visibleChannelsThrottleMs &&
            visibleStreamIds.isNotEmpty()
        ) {
            lastVisibleChannelsUpdate = now
            // Stored as a copy so the comparison above uses the reported set.
            lastVisibleStreamIds = visibleStreamIds.toSet()
            onVisibleChannelsChanged?.invoke(visibleStreamIds.toList())
        }
    }

    LaunchedEffect(uiState.navigationMode, channels, resumeFocusChannelId) {
        if (uiState.navigationMode != NavigationMode.GUIDE) return@LaunchedEffect
        if (channels.isEmpty()) return@LaunchedEffect

        // Priority is the resume target, then the playing channel, then the selected channel, then
        // the first channel. Each must still be in the current list.
        val target = when {
            resumeFocusChannelId != null -> channels.firstOrNull { it.streamId == resumeFocusChannelId }
            else -> null
        } ?: playingChannelId?.let { id -> channels.firstOrNull { it.streamId == id } }
            ?: uiState.selectedChannel?.let { channel -> channels.firstOrNull { it.streamId == channel.streamId } }
            ?: channels.firstOrNull()

        if (target != null) {
            val index = channelIndexMap[target.streamId] ?: return@LaunchedEffect
            // Only scroll if the target channel is not already visible
            val isTargetVisible = channelListState.layoutInfo.visibleItemsInfo.any { it.index == index }
            // Avoids jumping the list when the row is already on screen.
            if (!isTargetVisible) {
                channelListState.scrollToItem(index)
            }
            focusRequesters[target.streamId]?.let { requester ->
                yield()
                requester.requestFocus()
                // The resume request is cleared only after its own channel got focus. If no
                // requester exists yet, it stays pending for the next run.
                if (resumeFocusChannelId == target.streamId) {
                    onResumeFocusConsumed()
                }
            }
        }
    }

    Column(modifier = modifier.padding(0.dp).onKeyEvent { event ->
            if (uiState.navigationMode != NavigationMode.GUIDE) return@onKeyEvent false
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
            if (event.key != Key.DirectionUp && event.key != Key.DirectionDown) return@onKeyEvent false

            if (channels.isEmpty()) return@onKeyEvent false

            // Short-circuit if scroll is already in progress
            if (channelListState.isScrollInProgress) return@onKeyEvent true

            val now = SystemClock.uptimeMillis()
            // Repeats within 90 ms are consumed, not passed on, so a held key moves one row per
            // interval.
            if (now - lastVerticalNavTime < verticalNavThrottleMs) {
                return@onKeyEvent true
            }
            lastVerticalNavTime = now

            val currentId = uiState.focusedChannel?.streamId ?: uiState.selectedChannel?.streamId
            // An unknown or missing current channel falls back to index 0.
            val currentIndex = channelIndexMap[currentId] ?: 0
            val targetIndex = when (event.key) {
                // Up from the first row wraps to the last; down from the last wraps to the first.
                Key.DirectionUp -> if (currentIndex <= 0) channels.lastIndex else currentIndex - 1
                Key.DirectionDown -> if (currentIndex >= channels.lastIndex) 0 else currentIndex + 1
                else -> currentIndex
            }

            val targetChannel = channels.getOrNull(targetIndex) ?: return@onKeyEvent false
            Log.d("TvGuideFocus", "Vertical nav ${event.key}: from index=$currentIndex to $targetIndex (${targetChannel.streamId})")

            // Scroll to the target row, then move focus onto it
            coroutineScope.launch {
                channelListState.scrollToItem(targetIndex)
                focusRequesters[targetChannel.streamId]?.requestFocus()
            }

            // Update state immediately (before scroll completes)
            onFocusAreaChanged(FocusArea.CHANNELS)
            onChannelFocused(targetChannel)
            // Only channels near the viewport have an entry, so a target outside that range yields
            // a null program.
            val window = windowPrograms[targetChannel.streamId]
            onProgramFocused(targetChannel, window)
            true
        }) {
        TimeHeadersRow(
            groupName = uiState.selectedCategory?.categoryName ?: "All Channels",
            timeTicks = timeTicks,
            horizontalScrollState = horizontalScrollState,
            modifier = Modifier.fillMaxWidth()
        )

        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = channelListState,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                items(
                    items = channels,
                    key = { it.streamId },
                    contentType = { "channel" }
                ) { channel ->
                    val program = windowPrograms[channel.streamId]

                    ChannelProgramRow(
                        channel = channel,
                        currentProgram = program,
                        // Only highlight as "selected" when this channel is actually being watched
                        isSelected = channel.streamId == playingChannelId,
                        // One focus requester per channel, kept in the remembered map
                        focusRequester = focusRequesters.getOrPut(channel.streamId) { FocusRequester() },
                        horizontalScrollState = horizontalScrollState,
                        hasFocusContext = true,
                        onFocused = {
                            onFocusAreaChanged(FocusArea.CHANNELS)
                            onChannelFocused(channel)
                            onProgramFocused(channel, program)
                        },
                        onClick = {
                            onChannelSelected(channel)
                        },
                        currentTime = currentTime
                    )
                }
            }

            // Now indicator — lightweight vertical line
            val tickWidth = remember { durationToWidth(1800L) }
            val density = LocalDensity.current

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        val tickWidthPx = with(density) { tickWidth.toPx() }
                        val channelWidthPx = with(density) { 182.dp.toPx() }
                        if (tickWidthPx <= 0f) return@drawBehind
                        // No line is drawn when the current time is outside the visible window.
                        if (currentTime < uiState.visibleTimeStart || currentTime > uiState.visibleTimeEnd) return@drawBehind
                        // Rounds the window start down to a 1800-unit slot boundary; each
                        // horizontal item is one such slot, so item index times 1800 gives that
                        // item's start time.
                        val alignedSlot = (uiState.visibleTimeStart / 1800L) * 1800L
                        val slotOffsetSeconds = currentTime - (alignedSlot + (horizontalScrollState.firstVisibleItemIndex * 1800L))
                        // 3600 units span 320 dp, so one 1800 slot is 160 dp. For example, 900
                        // past the first visible slot's start gives 80 dp.
                        val slotOffsetPx = slotOffsetSeconds / 3600f * (density.density * 320f)
                        val scrollPx = horizontalScrollState.firstVisibleItemScrollOffset
                        val halfTickWidthPx = with(density) { (tickWidth / 2).toPx() }
                        // The timeline starts after the 182 dp channel column, so that width is
                        // added after subtracting the partial scroll of the first slot.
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
