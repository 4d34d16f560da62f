/*
 * Writes the captured time under the EPG refresh-attempt key, which is separate from the EPG
 * last-update key, as a suspending preferences edit.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation

internal class EpgRefreshAttemptEdit(private val currentTime: Long) : Function2<MutablePreferences, Continuation<Unit>, Any?> {
    override fun invoke(mutablePreferences: MutablePreferences, continuation: Continuation<Unit>): Any? {
        mutablePreferences.set(CacheTimestampDataStore.Keys.EPG_REFRESH_ATTEMPT, this.currentTime)
        // Completes without suspending and never uses the continuation.
        return Unit
    }
}
