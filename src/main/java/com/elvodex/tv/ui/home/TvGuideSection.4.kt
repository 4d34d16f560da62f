package com.elvodex.tv.ui.home

import android.util.Log
import androidx.compose.ui.focus.FocusRequester
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val target = segments.firstOrNull { segment ->
        val program = segment.program
        // The interval is half-open, so a program ending exactly at currentTime is skipped in
        // favour of the one starting then.
        program != null && program.startTimestamp <= currentTime && currentTime < program.stopTimestamp
    } ?: segments.firstOrNull { it.program != null } ?: segments.firstOrNull()
    // An empty segment list leaves target null and moves no focus.
    if (target != null) {
        val requester = segmentFocusRequesters[segmentKey(target)]
        // No focus is requested if the segment's key has no registered requester.
        if (requester != null) {
            val targetLabel = target.program?.title ?: "Gap"
            Log.d(
                "TvGuideFocus",
                "Requesting program focus channel=${channel.streamId} start=${target.start} label=$targetLabel",
            )
            coroutineScope.launch {
                requester.requestFocus()
            }
        }
    }
}
