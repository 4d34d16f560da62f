/*
 * Room DAO over the epg_entries table: it reads schedule rows by channel and by time, writes them
 * with replace on conflict, and prunes them by end time. Methods that return Flow emit again
 * whenever Room sees the table change, while suspend methods return one snapshot. Times are
 * compared as plain Long values, so callers must pass times in the same unit the rows are stored
 * in.
 */
package com.elvodex.tv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elvodex.tv.data.model.EpgEntryEntity
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for EPG entries
 */
@Dao
interface EpgEntryDao {
    /**
     * Rows come back in start-time order, so the list reads as the channel's schedule from
     * earliest to latest. An unknown channelId emits an empty list.
     */
    @Query("SELECT * FROM epg_entries WHERE channelId = :channelId ORDER BY startTime")
    fun getEpgForChannel(channelId: String): Flow<List<EpgEntryEntity>>

    /**
     * A program matches if it overlaps the window, both bounds inclusive: one that starts before
     * the window and ends inside it or after it matches too.
     * Rows are grouped by channel, then by start time.
     */
    @Query("SELECT * FROM epg_entries WHERE channelId IN (:channelIds) AND startTime <= :endTime AND endTime >= :startTime ORDER BY channelId, startTime")
    suspend fun getProgramsForChannelsTimeRange(
        channelIds: List<String>,
        startTime: Long,
        endTime: Long
    ): List<EpgEntryEntity>

    /**
     * Same query as getProgramsForChannelsTimeRange, but as a Flow that emits again after any
     * change to epg_entries. An inserted or pruned entry therefore refreshes the window without a
     * new call.
     */
    @Query("SELECT * FROM epg_entries WHERE channelId IN (:channelIds) AND startTime <= :endTime AND endTime >= :startTime ORDER BY channelId, startTime")
    fun observeProgramsForChannelsTimeRange(
        channelIds: List<String>,
        startTime: Long,
        endTime: Long
    ): Flow<List<EpgEntryEntity>>

    /**
     * Same overlap filter as getProgramsForChannelsTimeRange, for one channel.
     */
    @Query("SELECT * FROM epg_entries WHERE channelId = :channelId AND startTime <= :endTime AND endTime >= :startTime ORDER BY startTime")
    suspend fun getProgramsForTimeRange(
        channelId: String,
        startTime: Long,
        endTime: Long
    ): List<EpgEntryEntity>

    /**
     * The end bound is exclusive, so at a boundary instant the program ending then is skipped and
     * the one starting then is returned. For example, with entries 100–200 and 200–300,
     * currentTime 200 gives the second. Returns null when nothing covers currentTime. With no
     * ORDER BY, which of several overlapping rows LIMIT 1 returns is not fixed.
     */
    @Query("SELECT * FROM epg_entries WHERE channelId = :channelId AND startTime <= :currentTime AND endTime > :currentTime LIMIT 1")
    suspend fun getCurrentProgram(channelId: String, currentTime: Long): EpgEntryEntity?

    @Query("SELECT * FROM epg_entries WHERE channelId = :channelId AND startTime > :currentTime ORDER BY startTime LIMIT 1")
    suspend fun getNextProgram(channelId: String, currentTime: Long): EpgEntryEntity?

    @Query("SELECT DISTINCT channelId FROM epg_entries")
    suspend fun getAvailableChannels(): List<String>

    /**
     * A row whose primary key already exists is deleted and the new one inserted, so re-importing
     * a schedule overwrites entries instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpgEntries(entries: List<EpgEntryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpgEntry(entry: EpgEntryEntity)

    /**
     * Removes only entries that ended before beforeTime; an entry with endTime equal to beforeTime
     * stays, as does any entry still airing.
     */
    @Query("DELETE FROM epg_entries WHERE endTime < :beforeTime")
    suspend fun deleteOldEntries(beforeTime: Long)

    @Query("DELETE FROM epg_entries")
    suspend fun deleteAllEntries()
    
    @Query("SELECT COUNT(*) FROM epg_entries")
    suspend fun getEntriesCount(): Int
}
