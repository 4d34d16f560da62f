/*
 * Writes the captured time under the EPG last-update preference key, in the shape of a suspending
 * edit lambda over mutable preferences.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation

internal class EpgLastUpdateEdit(private val currentTime: Long) : Function2<MutablePreferences, Continuation<Unit>, Any?> {
    override fun invoke(mutablePreferences: MutablePreferences, continuation: Continuation<Unit>): Any? {
        mutablePreferences.set(CacheTimestampDataStore.Keys.EPG_LAST_UPDATE, this.currentTime)
        // Returns Unit at once without suspending.
        return Unit
    }
}
