package com.elvodex.tv.data.repository

import kotlinx.coroutines.flow.FlowCollector

/** Collector that emits the count of categories. */
internal class LiveCategoriesCountCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // Only the size is forwarded, so an empty list emits zero.
        downstream.emit(value.size)
    }
}
