package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * A movie category; the DAO looks it up by its id column.
 */
@Entity(tableName = "vod_categories")
@Parcelize
data class VodCategoryEntity(
    @ColumnInfo(name = "id")
    @PrimaryKey
    val categoryId: String,
    val categoryName: String,
    val parentId: Int
) : Parcelable
