/*
 * Room DAO for live TV categories, whose Flow queries emit again when their tables change.
 * replaceAllCategories clears the table and reloads it inside one transaction, so the delete and
 * the insert commit or roll back together. getNonEmptyCategories joins against live_streams, which
 * leaves out categories that have no streams.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.elvodex.tv.data.model.LiveCategoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LiveCategoryDao {
    /**
     * Has no ORDER BY, unlike getNonEmptyCategories, so row order is whatever SQLite returns.
     */
    @Query("SELECT * FROM live_categories")
    fun getAllCategories(): Flow<List<LiveCategoryEntity>>

    /**
     * Returns null when no category has that id.
     */
    @Query("SELECT * FROM live_categories WHERE id = :categoryId")
    suspend fun getCategoryById(categoryId: String): LiveCategoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<LiveCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(category: LiveCategoryEntity)

    @Query("DELETE FROM live_categories")
    suspend fun deleteAllCategories()
    
    /**
     * Categories with at least one row in live_streams, once each, in their order.
     */
    @Query("SELECT DISTINCT lc.* FROM live_categories lc INNER JOIN live_streams ls ON lc.id = ls.categoryId ORDER BY lc.`order` ASC")
    fun getNonEmptyCategories(): Flow<List<LiveCategoryEntity>>
    
    @Query("SELECT COUNT(*) FROM live_categories")
    suspend fun getCategoriesCount(): Int

    @Transaction
    suspend fun replaceAllCategories(categories: List<LiveCategoryEntity>) {
        deleteAllCategories()
        // An empty list leaves the table empty and skips the insert call altogether.
        if (categories.isNotEmpty()) {
            insertCategories(categories)
        }
    }
}
