package com.elvodex.tv.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that transforms categories flow to count flow. */
internal class LiveCategoriesCountFlow(
    private val upstream: Flow<List<*>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect call collects upstream again, wrapping the given collector in a counter.
        upstream.collect(LiveCategoriesCountCollector(collector))
    }
}
