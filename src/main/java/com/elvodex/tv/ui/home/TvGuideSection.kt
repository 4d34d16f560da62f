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
    // Float division keeps partial hours, so 900 seconds gives 0.25 hours and an 80dp width.
    val durationHours = durationSeconds / 3_600f
    return (TIME_SCALE_HOUR_WIDTH_DP * durationHours).dp
}

/**
 * Returns one tick timestamp every [SLOT_DURATION_SECONDS] in the visible window.
 *
 * Ticks are snapped to slot boundaries.
 */
fun buildTimelineTicks(visibleStart: Long, visibleEnd: Long): List<Long> {
    // Floors visibleStart to a slot boundary, e.g. 4000 becomes 3600 with 1800-second slots.
    val firstTickTimestamp = (visibleStart / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS
    // Rounds visibleEnd up to a slot boundary, so 5500 becomes 7200 and the ticks are 3600, 5400
    // and 7200.
    val lastTickTimestamp = ((visibleEnd + SLOT_DURATION_SECONDS - 1) / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS
    // Covers an empty window or one whose start and end fall in the same boundary, which still
    // gets one tick.
    if (lastTickTimestamp <= firstTickTimestamp) return listOf(firstTickTimestamp)
    return buildList { var timestamp = firstTickTimestamp; while (timestamp <= lastTickTimestamp) { add(timestamp); timestamp += SLOT_DURATION_SECONDS } }.ifEmpty { listOf(firstTickTimestamp) }
}

/**
 * A contiguous slice of the visible timeline.
 *
 * A segment with [program] == null represents a gap in the EPG.
 */
private data class ProgramSegment(
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val program: EpgEntryEntity?,
) {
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
    if (visibleEnd <= visibleStart) return emptyList()

    val result = mutableListOf<ProgramSegment>()
    var cursor = visibleStart

    for (program in programs) {
        val segStart = maxOf(program.startTimestamp, visibleStart)
        val segEnd = minOf(program.stopTimestamp, visibleEnd)
        // Programs wholly outside the window are skipped; the ones kept are clipped to it above.
        if (segEnd <= visibleStart || segStart >= visibleEnd) continue

        // A gap between the previous segment's end and this program becomes an empty segment.
        if (cursor < segStart) result += ProgramSegment(cursor, segStart, program = null)
        result += ProgramSegment(segStart, segEnd, program)
        cursor = segEnd
    }

    // Trailing gap; if no program intersects, one empty segment spans the whole window.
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
 * Returns the [EpgEntryEntity] for [visibleStart..visibleEnd]: the entry whose
 * half-open interval `[start, stop)` contains [visibleStart], else the first entry
 * intersecting the window, else the current or next program relative to [now].
 */
fun programForVisibleWindow(
    programs: List<EpgEntryEntity>,
    visibleStart: Long,
    visibleEnd: Long,
    now: Long,
): EpgEntryEntity? {
    if (programs.isEmpty()) return null
    // Because the window is half-open, a program stopping exactly at visibleStart is skipped in
    // favour of the one starting there.
    val startingAtBoundary = programs.firstOrNull { visibleStart in it.startTimestamp until it.stopTimestamp }
    if (startingAtBoundary != null) return startingAtBoundary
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
    val density = LocalDensity.current
    val tickPx = with(density) { tickWidth.toPx() }
    // A zero tick width would make the index maths divide by zero.
    if (tickPx <= 0f) return Modifier
    return Modifier.drawBehind {
        val lineWidth = 1.dp.toPx()
        // Scroll offset in pixels, counting every item before the first visible one as tickPx
        // wide.
        val totalOffsetPx = state.firstVisibleItemIndex * tickPx + state.firstVisibleItemScrollOffset

        // Index range of first and last fully or partially visible ticks.
        val firstTickIndex = (totalOffsetPx / tickPx).toInt() - 1
        // Extra indices take in partly visible ticks at both edges; the range check below drops
        // any that fall outside.
        val lastTickIndex = firstTickIndex + (size.width / tickPx).toInt() + 3

        for (index in firstTickIndex..lastTickIndex) {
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
