package com.elvodex.tv.data.model

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * A series of the provider's series list.
 */
@Entity(tableName = "series_streams")
@Parcelize
data class SeriesStreamEntity(
    @PrimaryKey
    val seriesId: String,
    val num: Int,
    val name: String,
    val streamType: String?,
    val cover: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val lastModified: String?,
    val rating: String?,
    val rating5based: Double?,
    val youtubeTrailer: String?,
    val episodeRunTime: String?,
    val categoryId: String
) : Parcelable
