/*
 * Room DAO for live streams: lookups by category, id and name, bulk writes, deletes and counts.
 * Flow methods emit again after changes to live_streams, while the Once and suspend variants
 * return one snapshot. replaceAllStreams wipes and refills the table in a single transaction, and
 * the category-scoped delete and count both filter on categoryId.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LiveStreamDao {
    /**
     * Has no ORDER BY, unlike getAllStreams, so streams within a category come in whatever order
     * SQLite returns.
     */
    @Query("SELECT * FROM live_streams WHERE categoryId = :categoryId")
    fun getStreamsByCategory(categoryId: String): Flow<List<LiveStreamEntity>>

    @Query("SELECT * FROM live_streams WHERE streamId = :streamId")
    suspend fun getStreamById(streamId: String): LiveStreamEntity?

    @Query("SELECT * FROM live_streams ORDER BY name")
    fun getAllStreams(): Flow<List<LiveStreamEntity>>
    
    @Query("SELECT * FROM live_streams ORDER BY name")
    suspend fun getAllStreamsOnce(): List<LiveStreamEntity>

    /**
     * Substring match: the query is wrapped in % wildcards, so "news" matches "World News HD".
     * Under SQLite's default LIKE this ignores ASCII case, and any % or _ in the query also act as
     * wildcards. An empty query matches every row with a non-null name.
     */
    @Query("SELECT * FROM live_streams WHERE name LIKE '%' || :query || '%'")
    suspend fun searchStreams(query: String): List<LiveStreamEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStreams(streams: List<LiveStreamEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStream(stream: LiveStreamEntity)

    @Query("DELETE FROM live_streams")
    suspend fun deleteAllStreams()
    
    @Query("DELETE FROM live_streams WHERE categoryId = :categoryId")
    suspend fun deleteStreamsByCategory(categoryId: String)
    
    @Query("SELECT COUNT(*) FROM live_streams")
    suspend fun getStreamsCount(): Int
    
    @Query("SELECT COUNT(*) FROM live_streams WHERE categoryId = :categoryId")
    suspend fun getStreamsCountByCategory(categoryId: String): Int

    /**
     * Runs the delete and then the insert in one transaction, so if the insert fails the deletion
     * is rolled back and the old streams remain.
     */
    @Transaction
    suspend fun replaceAllStreams(streams: List<LiveStreamEntity>) {
        deleteAllStreams()
        if (streams.isNotEmpty()) {
            insertStreams(streams)
        }
    }
}
