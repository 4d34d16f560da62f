/*
 * Turns each upstream preferences snapshot into the series-info last-update time, and emits null
 * where that key has no value yet.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesInfoLastUpdateFlow(private val upstream: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect {
            // Emits once for each upstream snapshot, even when this value has not changed.
            collector.emit(it[CacheTimestampDataStore.Keys.SERIES_INFO_LAST_UPDATE])
        }
    }
}
