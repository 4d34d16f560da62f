package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * Detail info of one movie, keyed by its stream id.
 */
@Entity(tableName = "vod_info")
@Parcelize
data class VodInfoEntity(
    @PrimaryKey
    val streamId: String,
    val name: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val rating5based: Double?,
    val durationSeconds: Long?,
    val coverUrl: String?,
    val backdropUrl: String?,
    val moviePoster: String?,
    val movieCategoryId: String?,
    val containerExtension: String?,
    val directSource: String?,
    val duration: String?,
    val yearAsText: String?
) : Parcelable
