/*
 * Represents a series' descriptive info as a row of the Room table series_info keyed by seriesId,
 * and makes it transferable through an Android Parcel. The write method and the nested Creator
 * must handle the same fields in the same order, since the parcel is read back by position alone.
 * The nullable rating5based is written as a flag followed, only when present, by its value.
 * CREATOR connects the class to the framework's unparceling.
 */
package com.elvodex.tv.data.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Info data of a series.
 */
@Entity(tableName = "series_info")
data class SeriesInfoEntity(
    @PrimaryKey
    val seriesId: String,
    val name: String,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val lastModified: String?,
    val rating: String?,
    val rating5based: Double?,
    val youtubeTrailer: String?,
    val backdropUrl: String?,
    val coverUrl: String?
) : Parcelable {

    /**
     * Returns 0 because the parcel carries only strings, ints and a double, with no file
     * descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Any field added or moved here needs the same change in createFromParcel, or every value
     * after it is read into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(seriesId)
        parcel.writeString(name)
        parcel.writeString(plot)
        parcel.writeString(cast)
        parcel.writeString(director)
        parcel.writeString(genre)
        parcel.writeString(releaseDate)
        parcel.writeString(lastModified)
        parcel.writeString(rating)
        // Presence flag, followed by the value when present
        if (rating5based == null) {
            // The flag lets the reader know whether a double follows: 0 means none, 1 means one.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(rating5based)
        }
        parcel.writeString(youtubeTrailer)
        parcel.writeString(backdropUrl)
        parcel.writeString(coverUrl)
    }

    class Creator : Parcelable.Creator<SeriesInfoEntity> {
        /**
         * seriesId and name are read with !!, so a null string at those positions throws.
         * rating5based reads its flag first and only then, if the flag is nonzero, the double.
         */
        override fun createFromParcel(parcel: Parcel): SeriesInfoEntity =
            SeriesInfoEntity(
                seriesId = parcel.readString()!!,
                name = parcel.readString()!!,
                plot = parcel.readString(),
                cast = parcel.readString(),
                director = parcel.readString(),
                genre = parcel.readString(),
                releaseDate = parcel.readString(),
                lastModified = parcel.readString(),
                rating = parcel.readString(),
                rating5based = if (parcel.readInt() == 0) null else parcel.readDouble(),
                youtubeTrailer = parcel.readString(),
                backdropUrl = parcel.readString(),
                coverUrl = parcel.readString()
            )

        /**
         * The new array holds only nulls.
         */
        override fun newArray(size: Int): Array<SeriesInfoEntity?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * As a JvmField, CREATOR is a real static field, which Android expects to find on every
         * Parcelable class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SeriesInfoEntity> = Creator()
    }
}
