package com.elvodex.tv.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * When order is omitted it defaults to 0, and Parcelize still writes it.
 */
@Parcelize
data class LiveCategoryEntity(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int,
    val order: Int = 0
) : Parcelable
