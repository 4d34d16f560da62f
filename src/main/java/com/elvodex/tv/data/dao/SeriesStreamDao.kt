/*
 * Room DAO for series entries in series_streams: lookups by category, seriesId and name,
 * replace-on-conflict inserts, deletes by id list, by category or by exclusion, and counts. The
 * Flow methods emit again after table changes, while the Once and suspend methods return
 * snapshots. deleteStreamsNotIn removes every row whose seriesId is missing from a given list,
 * which brings the table into line with a fresh set of ids.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.SeriesStreamEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesStreamDao {
    /**
     * Has no ORDER BY, unlike getAllStreams, so order within a category is whatever SQLite
     * returns.
     */
    @Query("SELECT * FROM series_streams WHERE categoryId = :categoryId")
    fun getStreamsByCategory(categoryId: String): Flow<List<SeriesStreamEntity>>

    @Query("SELECT * FROM series_streams WHERE seriesId = :seriesId")
    suspend fun getSeriesById(seriesId: String): SeriesStreamEntity?

    @Query("SELECT * FROM series_streams ORDER BY name")
    fun getAllStreams(): Flow<List<SeriesStreamEntity>>
    
    @Query("SELECT * FROM series_streams ORDER BY name")
    suspend fun getAllStreamsOnce(): List<SeriesStreamEntity>

    /**
     * Substring match on name, with the query wrapped in % wildcards as in the other stream
     * searches. An empty query matches every row with a non-null name.
     */
    @Query("SELECT * FROM series_streams WHERE name LIKE '%' || :query || '%'")
    suspend fun searchStreams(query: String): List<SeriesStreamEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStreams(streams: List<SeriesStreamEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStream(stream: SeriesStreamEntity)

    @Query("DELETE FROM series_streams")
    suspend fun deleteAllStreams()

    @Query("DELETE FROM series_streams WHERE seriesId IN (:seriesIds)")
    suspend fun deleteStreamsByIds(seriesIds: List<String>)

    /**
     * Keeps only the rows whose seriesId is in the list. For example, with rows A, B and C and the
     * list [A, C], only B is deleted.
     */
    @Query("DELETE FROM series_streams WHERE seriesId NOT IN (:seriesIds)")
    suspend fun deleteStreamsNotIn(seriesIds: List<String>)
    
    /**
     * Clears one category's series without touching other categories.
     */
    @Query("DELETE FROM series_streams WHERE categoryId = :categoryId")
    suspend fun deleteStreamsByCategory(categoryId: String)
    
    @Query("SELECT COUNT(*) FROM series_streams")
    suspend fun getStreamsCount(): Int
    
    @Query("SELECT COUNT(*) FROM series_streams WHERE categoryId = :categoryId")
    suspend fun getStreamsCountByCategory(categoryId: String): Int
}
