/*
 * Declares the Room database over ten entity tables and hands out one DAO per table; Room
 * generates the concrete class and every accessor. The entity list and the version number together
 * define the schema, and exportSchema = false means no schema file is written to check changes
 * against.
 */
package com.elvodex.tv.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.elvodex.tv.data.dao.EpgEntryDao
import com.elvodex.tv.data.dao.LiveCategoryDao
import com.elvodex.tv.data.dao.LiveStreamDao
import com.elvodex.tv.data.dao.SeriesCategoryDao
import com.elvodex.tv.data.dao.SeriesEpisodeDao
import com.elvodex.tv.data.dao.SeriesInfoDao
import com.elvodex.tv.data.dao.SeriesStreamDao
import com.elvodex.tv.data.dao.VodCategoryDao
import com.elvodex.tv.data.dao.VodInfoDao
import com.elvodex.tv.data.dao.VodStreamDao
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.model.SeriesCategoryEntity
import com.elvodex.tv.data.model.SeriesEpisodeEntity
import com.elvodex.tv.data.model.SeriesInfoEntity
import com.elvodex.tv.data.model.SeriesStreamEntity
import com.elvodex.tv.data.model.VodCategoryEntity
import com.elvodex.tv.data.model.VodInfoEntity
import com.elvodex.tv.data.model.VodStreamEntity

/**
 * The local catalogue: live, VOD and series lists with their details, and the EPG.
 */
@Database(
    entities = [
        LiveCategoryEntity::class,
        LiveStreamEntity::class,
        VodCategoryEntity::class,
        VodStreamEntity::class,
        VodInfoEntity::class,
        SeriesCategoryEntity::class,
        SeriesStreamEntity::class,
        SeriesInfoEntity::class,
        SeriesEpisodeEntity::class,
        EpgEntryEntity::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Adding, removing or changing an entity calls for a higher version. The database is built in the
 * definitions with a destructive fallback, so such a change empties the cached catalogue, which
 * must then be fetched again.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun liveCategoryDao(): LiveCategoryDao
    abstract fun liveStreamDao(): LiveStreamDao
    abstract fun vodCategoryDao(): VodCategoryDao
    abstract fun vodStreamDao(): VodStreamDao
    abstract fun vodInfoDao(): VodInfoDao
    abstract fun seriesCategoryDao(): SeriesCategoryDao
    abstract fun seriesStreamDao(): SeriesStreamDao
    abstract fun seriesInfoDao(): SeriesInfoDao
    abstract fun seriesEpisodeDao(): SeriesEpisodeDao
    abstract fun epgEntryDao(): EpgEntryDao
}
