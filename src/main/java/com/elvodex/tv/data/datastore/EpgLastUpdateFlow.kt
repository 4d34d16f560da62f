/*
 * Maps each preferences snapshot from the upstream flow to the stored EPG last-update time, and
 * emits null while that key is absent.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgLastUpdateFlow(private val upstream: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect {
            collector.emit(it[CacheTimestampDataStore.Keys.EPG_LAST_UPDATE])
        }
    }
}
