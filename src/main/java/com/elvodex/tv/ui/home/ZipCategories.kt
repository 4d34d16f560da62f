package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.VodCategoryEntity

/**
 * Helper function to zip VOD and series categories.
 */
suspend fun zipCategories(
    first: List<VodCategoryEntity>,
    second: List<SeriesCategoryEntity>
) = first to second
