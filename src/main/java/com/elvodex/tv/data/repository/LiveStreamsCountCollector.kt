package com.elvodex.tv.data.repository

import kotlinx.coroutines.flow.FlowCollector

/** Collector that emits the count of live streams. */
internal class LiveStreamsCountCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // Emits one count per upstream list; element types are never checked.
        downstream.emit(value.size)
    }
}
