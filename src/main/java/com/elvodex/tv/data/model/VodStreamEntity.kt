package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * A movie of the provider's VOD list.
 */
@Entity(tableName = "vod_streams")
@Parcelize
data class VodStreamEntity(
    @PrimaryKey
    val streamId: String,
    val num: Int,
    val name: String,
    val streamType: String?,
    val streamIcon: String?,
    val rating: String?,
    val rating5based: Double?,
    val added: String?,
    val categoryId: String,
    val containerExtension: String?,
    val customSid: String?,
    val directSource: String?
) : Parcelable
