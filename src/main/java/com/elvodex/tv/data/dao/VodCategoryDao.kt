/*
 * Room DAO for VOD categories with the same shape as the series category DAO: a Flow of all rows
 * that emits again on change, lookup by id, replace-on-conflict inserts, a full delete and a
 * count.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.VodCategoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface VodCategoryDao {
    @Query("SELECT * FROM vod_categories")
    fun getAllCategories(): Flow<List<VodCategoryEntity>>

    /**
     * Returns null when no category matches categoryId.
     */
    @Query("SELECT * FROM vod_categories WHERE id = :categoryId")
    suspend fun getCategoryById(categoryId: String): VodCategoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<VodCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(category: VodCategoryEntity)

    @Query("DELETE FROM vod_categories")
    suspend fun deleteAllCategories()
    
    @Query("SELECT COUNT(*) FROM vod_categories")
    suspend fun getCategoriesCount(): Int
}
