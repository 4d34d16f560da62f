/*
 * Compares programmes only on startTimestamp, so entries that start together compare equal, and a
 * stable sort keeps their previous order.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.EpgEntryEntity
import kotlin.comparisons.compareValues

/**
 * Orders EPG entries by startTimestamp, earliest first.
 */
class ProgramStartComparator : Comparator<EpgEntryEntity> {
          override fun compare(a: EpgEntryEntity, b: EpgEntryEntity): Int {
              return compareValues(a.startTimestamp, b.startTimestamp)
          }
      }
