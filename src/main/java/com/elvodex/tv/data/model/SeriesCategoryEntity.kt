package com.elvodex.tv.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Has the same fields as LiveCategoryEntity minus order, and Parcelize writes all three.
 */
@Parcelize
data class SeriesCategoryEntity(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int
) : Parcelable
