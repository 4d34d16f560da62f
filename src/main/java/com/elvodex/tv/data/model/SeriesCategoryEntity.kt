/*
 * Room row in series_categories, Parcelable, shaped like the live category row but without an
 * order field.
 */
package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * The primary key column is named id, not categoryId.
 */
@Entity(tableName = "series_categories")
@Parcelize
data class SeriesCategoryEntity(
    @ColumnInfo(name = "id")
    @PrimaryKey
    val categoryId: String,
    val categoryName: String,
    val parentId: Int
) : Parcelable
