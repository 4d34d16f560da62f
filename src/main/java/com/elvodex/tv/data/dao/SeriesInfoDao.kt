/*
 * Room DAO for per-series info rows keyed by seriesId. Rows are read one at a time or all at once,
 * written singly or in batch with replace on conflict, and deleted by id list or entirely. Every
 * method suspends and returns a snapshot.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.SeriesInfoEntity

@Dao
interface SeriesInfoDao {
    /**
     * Returns null when no info row exists for that series.
     */
    @Query("SELECT * FROM series_info WHERE seriesId = :seriesId")
    suspend fun getInfo(seriesId: String): SeriesInfoEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInfo(entity: SeriesInfoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInfoBatch(entities: List<SeriesInfoEntity>)

    @Query("DELETE FROM series_info WHERE seriesId IN (:seriesIds)")
    suspend fun deleteInfoByIds(seriesIds: List<String>)

    @Query("DELETE FROM series_info")
    suspend fun clearAll()

    @Query("SELECT * FROM series_info")
    suspend fun getAllInfo(): List<SeriesInfoEntity>
}
