/*
 * Rounds the current time down to the start of its guide slot, so every call within one slot
 * returns the same value.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.util.TimeProvider

/**
 * Current seconds floored to a half hour, e.g. 4000 becomes 3600.
 */
internal fun alignedNow(): Long {
    return (TimeProvider.getCurrentTimeSeconds() / SLOT_DURATION_SECONDS) *
        SLOT_DURATION_SECONDS
}

private const val LOOKBACK_SECONDS = 10800L

private const val TAG = "HomeViewModel"

private const val PERF_TAG = "HomePerf"
