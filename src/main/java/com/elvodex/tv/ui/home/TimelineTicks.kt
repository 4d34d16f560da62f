package com.elvodex.tv.ui.home

import com.elvodex.tv.util.TimeProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the floored time at once, then once per half-hour boundary until cancelled.
 */
internal suspend fun FlowCollector<Long>.timelineTicks() {
    var currentTime = TimeProvider.getCurrentTimeSeconds()
    // Emit immediately
    emit((currentTime / 1800L) * 1800L)
    
    while (true) {
        // Wait until the next half-hour boundary
        val nextHalfHour = ((currentTime / 1800L) + 1) * 1800L
        val delayMs = ((nextHalfHour - currentTime) * 1000).coerceAtLeast(500L)
        delay(delayMs)
        currentTime = TimeProvider.getCurrentTimeSeconds()
        val aligned = (currentTime / 1800L) * 1800L
        emit(aligned)
    }
}
