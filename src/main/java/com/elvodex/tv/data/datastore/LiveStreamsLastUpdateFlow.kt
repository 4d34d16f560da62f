package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation for transforming preferences flow to the last update timestamp.
 */
internal class LiveStreamsLastUpdateFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long?> {
    /**
     * Each collect starts its own upstream collection with a new collector, so concurrent
     * collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(LiveStreamsLastUpdateCollector(collector))
    }
}
