/*
 * Orders live categories ascending by their order field, returning zero when the values are equal.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.model.LiveCategoryEntity

/** Comparator that sorts by order field. */
internal class LiveCategoryOrderComparator : Comparator<LiveCategoryEntity> {
    override fun compare(a: LiveCategoryEntity, b: LiveCategoryEntity): Int =
        compareValues(a.order, b.order)
}
