/*
 * Room row in live_streams keyed by the string streamId; Parcelable so it can be passed in a
 * Bundle.
 */
package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * No ColumnInfo overrides here, so each property name is also its column name.
 */
@Entity(tableName = "live_streams")
@Parcelize
data class LiveStreamEntity(
    @PrimaryKey
    val streamId: String,
    val num: Int,
    val name: String,
    val streamType: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val added: String,
    val categoryId: String,
    val customSid: String?,
    val tvArchive: Int,
    val directSource: String?,
    val tvArchiveDuration: Int?
) : Parcelable
