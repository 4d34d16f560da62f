/*
 * Reports whether the live category list has at least one entry.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveCategoryEntity

internal fun categoriesNotEmpty(categories: List<LiveCategoryEntity>): Boolean {
        return categories.isNotEmpty()
    }
