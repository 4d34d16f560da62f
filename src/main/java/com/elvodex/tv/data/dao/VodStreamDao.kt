/*
 * Room DAO for VOD streams, with the same shape as the series stream DAO: Flow and snapshot lists,
 * lookup by streamId, substring search, replace-on-conflict inserts, counts, and deletes by
 * category, by exclusion or of everything.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.VodStreamEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface VodStreamDao {
    @Query("SELECT * FROM vod_streams WHERE categoryId = :categoryId")
    fun getStreamsByCategory(categoryId: String): Flow<List<VodStreamEntity>>

    @Query("SELECT * FROM vod_streams WHERE streamId = :streamId")
    suspend fun getStreamById(streamId: String): VodStreamEntity?

    @Query("SELECT * FROM vod_streams ORDER BY name")
    fun getAllStreams(): Flow<List<VodStreamEntity>>

    @Query("SELECT * FROM vod_streams ORDER BY name")
    suspend fun getAllStreamsOnce(): List<VodStreamEntity>

    /**
     * Wraps the query in % wildcards for a substring match on name; any % or _ inside the query
     * also act as wildcards.
     */
    @Query("SELECT * FROM vod_streams WHERE name LIKE '%' || :query || '%'")
    suspend fun searchStreams(query: String): List<VodStreamEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStreams(streams: List<VodStreamEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStream(stream: VodStreamEntity)

    @Query("DELETE FROM vod_streams")
    suspend fun deleteAllStreams()

    /**
     * Deletes each row whose streamId is missing from streamIds. With the ids from a fresh
     * listing, stale entries go while insertStreams upserts the rest.
     */
    @Query("DELETE FROM vod_streams WHERE streamId NOT IN (:streamIds)")
    suspend fun deleteStreamsNotIn(streamIds: List<String>)

    /**
     * Clears one category's streams without touching other categories; getStreamsCountByCategory
     * then returns 0 for that category.
     */
    @Query("DELETE FROM vod_streams WHERE categoryId = :categoryId")
    suspend fun deleteStreamsByCategory(categoryId: String)

    @Query("SELECT COUNT(*) FROM vod_streams")
    suspend fun getStreamsCount(): Int

    @Query("SELECT COUNT(*) FROM vod_streams WHERE categoryId = :categoryId")
    suspend fun getStreamsCountByCategory(categoryId: String): Int
}
