/*
 * Room DAO for per-stream VOD info keyed by streamId, with suspend-only reads and
 * replace-on-conflict writes.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.VodInfoEntity

@Dao
interface VodInfoDao {
    @Query("SELECT * FROM vod_info WHERE streamId = :streamId")
    suspend fun getInfo(streamId: String): VodInfoEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInfo(entity: VodInfoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInfoBatch(entities: List<VodInfoEntity>)

    @Query("DELETE FROM vod_info")
    suspend fun clearAll()

    /**
     * Returns only the ids, so stored info can be compared against a current stream list without
     * loading full rows.
     */
    @Query("SELECT streamId FROM vod_info")
    suspend fun getAllStreamIds(): List<String>

    /**
     * Deletes info for streams not in the given list. For example, stored ids 1, 2 and 3 with the
     * list [1, 3] delete the row for 2.
     */
    @Query("DELETE FROM vod_info WHERE streamId NOT IN (:streamIds)")
    suspend fun deleteInfoNotIn(streamIds: List<String>)
}
