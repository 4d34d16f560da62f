package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector implementation for transforming preferences to the last update timestamp.
 */
internal class VodCategoriesLastUpdateCollector(
    private val collector: FlowCollector<Long?>
) : FlowCollector<Preferences> {
    /**
     * Emits null when the key is unset, and forwards every upstream value, including repeats of
     * the same timestamp.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[CacheTimestampDataStore.Keys.VOD_CATEGORIES_LAST_UPDATE])
    }
}
