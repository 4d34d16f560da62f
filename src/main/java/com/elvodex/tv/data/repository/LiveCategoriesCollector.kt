/*
 * Forwards each emitted list of live categories unchanged to a wrapped downstream collector, with
 * no filtering, caching or transformation.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.LiveCategoryEntity
import kotlinx.coroutines.flow.FlowCollector

/** Flow collector that passes through categories. */
internal class LiveCategoriesCollector(
    private val downstream: FlowCollector<List<LiveCategoryEntity>>
) : FlowCollector<List<LiveCategoryEntity>> {
    override suspend fun emit(categories: List<LiveCategoryEntity>) {
        downstream.emit(categories)
    }
}
