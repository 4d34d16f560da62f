/*
 * Holds one series episode as a row of the Room table series_episodes and lets it be passed in an
 * Android Parcel. writeToParcel writes the fields in a fixed order, and Creator.createFromParcel
 * reads them back in that same order to rebuild the object. The optional rating5based is stored as
 * a presence flag followed by its value. CREATOR is the static entry the framework uses to find
 * the Creator.
 */
package com.elvodex.tv.data.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Episode data of a series.
 */
@Entity(tableName = "series_episodes")
data class SeriesEpisodeEntity(
    @PrimaryKey
    val episodeId: String,
    val seriesId: String,
    val streamId: String? = null,
    @ColumnInfo(name = "season")
    val seasonNumber: Int,
    @ColumnInfo(name = "episodeNumber")
    val episodeNum: Int,
    val title: String,
    val containerExtension: String?,
    val plot: String?,
    val airDate: String?,
    val duration: String?,
    val rating: String?,
    val rating5based: Double?,
    val directSource: String? = null
) : Parcelable {

    /**
     * Returns 0 because no file descriptors or other special objects are written.
     */
    override fun describeContents(): Int = 0

    /**
     * A Parcel stores no field names, so this write order must match the read order in
     * createFromParcel exactly; one swapped line shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(episodeId)
        parcel.writeString(seriesId)
        parcel.writeString(streamId)
        parcel.writeInt(seasonNumber)
        parcel.writeInt(episodeNum)
        parcel.writeString(title)
        parcel.writeString(containerExtension)
        parcel.writeString(plot)
        parcel.writeString(airDate)
        parcel.writeString(duration)
        parcel.writeString(rating)
        // Presence flag, followed by the value when present
        if (rating5based == null) {
            // With null, only the flag 0 is written; with 4.5, the flag 1 and then 4.5 are
            // written.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(rating5based)
        }
        parcel.writeString(directSource)
    }

    class Creator : Parcelable.Creator<SeriesEpisodeEntity> {
        /**
         * The reads follow writeToParcel one for one. A flag of 0 gives a null rating5based with
         * no double read; any other flag is followed by a double.
         */
        override fun createFromParcel(parcel: Parcel): SeriesEpisodeEntity =
            SeriesEpisodeEntity(
                episodeId = parcel.readString()!!,
                seriesId = parcel.readString()!!,
                streamId = parcel.readString(),
                seasonNumber = parcel.readInt(),
                episodeNum = parcel.readInt(),
                title = parcel.readString()!!,
                containerExtension = parcel.readString(),
                plot = parcel.readString(),
                airDate = parcel.readString(),
                duration = parcel.readString(),
                rating = parcel.readString(),
                rating5based = if (parcel.readInt() == 0) null else parcel.readDouble(),
                directSource = parcel.readString()
            )

        /**
         * Returns an array of the requested size filled with nulls.
         */
        override fun newArray(size: Int): Array<SeriesEpisodeEntity?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SeriesEpisodeEntity> = Creator()
    }
}
