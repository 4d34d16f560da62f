/*
 * Emits the current time rounded down to a SLOT_DURATION_SECONDS boundary. It emits once at once,
 * then sleeps until each following boundary and emits again, without end.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Long>.timelineTicks() {
    var currentTime = TimeProvider.getCurrentTimeSeconds()
    // Emit immediately
    emit((currentTime / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS)
    
    while (true) {
        // Wait until the next half-hour boundary
        val nextHalfHour = ((currentTime / SLOT_DURATION_SECONDS) + 1) * SLOT_DURATION_SECONDS
        val delayMs = ((nextHalfHour - currentTime) * 1000).coerceAtLeast(500L)
        delay(delayMs)
        // The clock is read again after waking, so the emitted value comes from the actual time
        // and not from the planned boundary.
        currentTime = TimeProvider.getCurrentTimeSeconds()
        val aligned = (currentTime / SLOT_DURATION_SECONDS) * SLOT_DURATION_SECONDS
        emit(aligned)
    }
}
