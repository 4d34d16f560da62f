package com.elvodex.tv.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes every constructor property, so description may cross a Bundle as null.
 */
@Parcelize
data class EpgEntryEntity(
    val id: String,
    val epgId: String,
    val title: String,
    val lang: String,
    val start: String,
    val end: String,
    val description: String?,
    val channelId: String,
    val startTimestamp: Long,
    val stopTimestamp: Long
) : Parcelable
