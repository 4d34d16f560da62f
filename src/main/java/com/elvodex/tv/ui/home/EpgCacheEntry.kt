/*
 * Pairs a program list with its start..end span; lastAccessTime reads
 * TimeProvider.currentTimeMillis when each entry is built, not when it is copied.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.util.TimeProvider

internal data class EpgCacheEntry(
    val programs: List<EpgEntryEntity>,
    val start: Long,
    val end: Long,
    val lastAccessTime: Long = TimeProvider.currentTimeMillis
)
