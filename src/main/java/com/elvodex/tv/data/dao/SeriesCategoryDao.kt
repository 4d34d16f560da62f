/*
 * Room DAO for series categories: a Flow of all rows that emits again on table changes, lookup by
 * id, replace-on-conflict inserts, a full delete and a count. There is no transactional replace
 * here, so clearing and reloading takes two separate calls, deleteAllCategories and then
 * insertCategories.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.SeriesCategoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesCategoryDao {
    @Query("SELECT * FROM series_categories")
    fun getAllCategories(): Flow<List<SeriesCategoryEntity>>

    /**
     * Returns null when no category has that id.
     */
    @Query("SELECT * FROM series_categories WHERE id = :categoryId")
    suspend fun getCategoryById(categoryId: String): SeriesCategoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<SeriesCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(category: SeriesCategoryEntity)

    @Query("DELETE FROM series_categories")
    suspend fun deleteAllCategories()
    
    @Query("SELECT COUNT(*) FROM series_categories")
    suspend fun getCategoriesCount(): Int
}
