/*
 * Stores the captured time under the live-categories last-update key when run as a suspending edit
 * over mutable preferences.
 */
package com.elvodex.tv.data.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation

internal class LiveCategoriesLastUpdateEdit(private val currentTime: Long) : Function2<MutablePreferences, Continuation<Unit>, Any?> {
    override fun invoke(mutablePreferences: MutablePreferences, continuation: Continuation<Unit>): Any? {
        mutablePreferences.set(CacheTimestampDataStore.Keys.LIVE_CATEGORIES_LAST_UPDATE, this.currentTime)
        // Completes at once and never uses the continuation.
        return Unit
    }
}
