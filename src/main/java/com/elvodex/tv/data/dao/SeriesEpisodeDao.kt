/*
 * Room DAO for series episodes, all keyed by seriesId. It reads one series' episodes, bulk-inserts
 * with replace on conflict, and deletes per series, per list of series, or everything. It has no
 * Flow methods, so every read is a one-time snapshot.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.SeriesEpisodeEntity

@Dao
interface SeriesEpisodeDao {
    /**
     * Sorted by season and then by episode number within the season, so S1E2 comes before S2E1.
     */
    @Query("SELECT * FROM series_episodes WHERE seriesId = :seriesId ORDER BY season, episodeNumber")
    suspend fun getEpisodesForSeries(seriesId: String): List<SeriesEpisodeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisodes(episodes: List<SeriesEpisodeEntity>)

    @Query("DELETE FROM series_episodes WHERE seriesId = :seriesId")
    suspend fun deleteEpisodesForSeries(seriesId: String)

    /**
     * List form of the single-id delete; ids that have no rows simply delete nothing.
     */
    @Query("DELETE FROM series_episodes WHERE seriesId IN (:seriesIds)")
    suspend fun deleteEpisodesForSeries(seriesIds: List<String>)

    @Query("DELETE FROM series_episodes")
    suspend fun clearAll()
}
