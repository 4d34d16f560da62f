package com.elvodex.tv.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that transforms streams flow to count flow. */
internal class LiveStreamsCountFlow(
    private val upstream: Flow<List<*>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Equal consecutive counts are still emitted, because nothing filters out repeats here.
        upstream.collect(LiveStreamsCountCollector(collector))
    }
}
