/*
 * Room row in live_categories, Parcelable, keyed by categoryId, which is stored under the column
 * name id.
 */
package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * order falls back to 0 when a caller omits it.
 */
@Entity(tableName = "live_categories")
@Parcelize
data class LiveCategoryEntity(
    @ColumnInfo(name = "id")
    @PrimaryKey
    val categoryId: String,
    val categoryName: String,
    val parentId: Int,
    val order: Int = 0
) : Parcelable
