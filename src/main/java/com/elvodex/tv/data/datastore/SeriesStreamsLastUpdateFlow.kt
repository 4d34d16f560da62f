/*
 * Exposes the series-streams last-update time from each upstream preferences snapshot, or null
 * while it is unset; each collection starts its own upstream collection.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesStreamsLastUpdateFlow(private val upstream: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect {
            collector.emit(it[CacheTimestampDataStore.Keys.SERIES_STREAMS_LAST_UPDATE])
        }
    }
}
