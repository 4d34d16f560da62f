/*
 * Room row in epg_entries keyed by a string id, with start and end kept both as text and as Long
 * timestamps; Parcelable so it can be passed in a Bundle.
 */
package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * Queries must use the column names startTime and endTime.
 */
@Entity(tableName = "epg_entries")
@Parcelize
data class EpgEntryEntity(
    @PrimaryKey
    val id: String,
    val epgId: String,
    val title: String,
    val lang: String,
    val start: String,
    val end: String,
    val description: String?,
    val channelId: String,
    @ColumnInfo(name = "startTime")
    val startTimestamp: Long,
    @ColumnInfo(name = "endTime")
    val stopTimestamp: Long
) : Parcelable
