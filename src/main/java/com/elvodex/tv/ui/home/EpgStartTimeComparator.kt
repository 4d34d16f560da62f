package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.EpgEntryEntity

/**
 * Comparator for sorting EPG entries by start time.
 */
class EpgStartTimeComparator : java.util.Comparator<EpgEntryEntity> {
    override fun compare(a: EpgEntryEntity, b: EpgEntryEntity): Int {
        // Sorts by ascending start time. Equal starts return 0, so a stable sort keeps their input
        // order.
        return a.startTimestamp.compareTo(b.startTimestamp)
    }
}
