/*
 * Reads the VOD-info last-update time out of every upstream preferences snapshot, and passes null
 * downstream when the key is missing.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VodInfoLastUpdateFlow(private val upstream: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect {
            collector.emit(it[CacheTimestampDataStore.Keys.VOD_INFO_LAST_UPDATE])
        }
    }
}
