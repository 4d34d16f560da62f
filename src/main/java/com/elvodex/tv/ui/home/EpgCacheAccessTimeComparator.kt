/*
 * Compares two cache map entries on lastAccessTime alone. Keys and other fields never affect the
 * order, so equal access times compare as 0.
 */
package com.elvodex.tv.ui.home

import kotlin.comparisons.compareValues

/**
 * Sorts cache entries by lastAccessTime ascending, so the least recently accessed come first.
 */
internal class EpgCacheAccessTimeComparator : Comparator<Map.Entry<String, EpgCacheEntry>> {
            override fun compare(a: Map.Entry<String, EpgCacheEntry>, b: Map.Entry<String, EpgCacheEntry>): Int {
                return compareValues(a.value.lastAccessTime, b.value.lastAccessTime)
            }
        }
