/*
 * Downloads an XML program guide from the Xtream API, streams it into the local database in
 * batches, and serves program lookups back from that database using epoch-second times. refreshEpg
 * marks an attempt with the cache manager, reads the stored credentials, fetches the guide and
 * hands the body to parseAndSaveEpg. Only when parsing returns without throwing does it update the
 * EPG timestamp. Parsing writes entries 500 at a time and then deletes entries older than the
 * 72-hour retention window. Every read method passes straight through to the EPG DAO.
 */
package com.elvodex.tv.data.repository

import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.model.EpgEntryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import okhttp3.ResponseBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class EpgRepository(
    private val api: XtreamApi,
    private val database: AppDatabase,
    private val credentialsDataStore: CredentialsDataStore,
    val cacheManager: CacheManager
) {
    fun getEpgForChannel(channelId: String): Flow<List<EpgEntryEntity>> {
        return database.epgEntryDao().getEpgForChannel(channelId)
    }

    suspend fun getCurrentProgram(channelId: String): EpgEntryEntity? {
        // Stored timestamps are in seconds, so the millisecond clock is divided by 1000; for
        // example 1700000000123 ms becomes 1700000000.
        val currentTime = System.currentTimeMillis() / 1000
        return database.epgEntryDao().getCurrentProgram(channelId, currentTime)
    }

    suspend fun getNextProgram(channelId: String): EpgEntryEntity? {
        val currentTime = System.currentTimeMillis() / 1000
        return database.epgEntryDao().getNextProgram(channelId, currentTime)
    }

    /**
     * Get programs for multiple channels within a time range in a single batch query
     */
    suspend fun getProgramsForChannelsTimeRange(
        channelIds: List<String>,
        startTime: Long,
        endTime: Long
    ): Map<String, List<EpgEntryEntity>> {
        // Returns before the query, so the DAO is never called with an empty ID list.
        if (channelIds.isEmpty()) return emptyMap()

        val entries = database.epgEntryDao().getProgramsForChannelsTimeRange(
            channelIds,
            startTime,
            endTime
        )

        // Only channels with at least one matching entry become keys, so a channel with no
        // programs in range is absent from the map rather than mapped to an empty list.
        return entries.groupBy { it.channelId }
    }

    fun observeProgramsForChannelsTimeRange(
        channelIds: List<String>,
        startTime: Long,
        endTime: Long
    ): Flow<List<EpgEntryEntity>> {
        // For an empty ID list the returned flow emits one empty list and completes, without
        // touching the database.
        if (channelIds.isEmpty()) return flowOf(emptyList())
        return database.epgEntryDao().observeProgramsForChannelsTimeRange(
            channelIds,
            startTime,
            endTime
        )
    }

    /**
     * The attempt is marked before anything can fail, so a missing-credentials return, an HTTP
     * failure or an exception all still count as attempts; the success timestamp is updated only
     * after parsing finishes.
     */
    suspend fun refreshEpg(): Result<Unit> {
        return try {
            // Update last attempt timestamp at the start
            cacheManager.markEpgRefreshAttempt()

            println("EPG: Starting refreshEpg")
            // firstOrNull takes just the first emitted value instead of collecting the flow; with
            // no credentials it returns a failure before any network call.
            val credentials = credentialsDataStore.getCredentials().firstOrNull() ?: return Result.failure(Exception("No credentials"))
            val (username, password) = credentials

            println("EPG: Got credentials, calling API")
            val response = api.getEpg(username, password)
            println("EPG: API response received, success: ${response.isSuccessful}")

            // A non-successful HTTP status returns a failure carrying the response message, and
            // the EPG timestamp stays unchanged.
            if (!response.isSuccessful) {
                return Result.failure(Exception("Failed to fetch EPG: ${response.message()}"))
            }

            val body = response.body()
            if (body == null) {
                return Result.failure(Exception("Empty EPG response"))
            }

            // replaceAll = false keeps existing rows; because ids are built from channel and start
            // second, a program sent again maps to the same id as its earlier copy.
            println("EPG: Streaming XML parse")
            // Use streaming parser directly from ResponseBody
            // Keep existing entries and clean up old ones based on 72h retention
            parseAndSaveEpg(body, replaceAll = false)
            println("EPG: parseAndSaveEpg completed successfully")

            // Update cache timestamp after successful refresh
            cacheManager.updateEpgTimestamp()
            Result.success(Unit)
        } catch (e: Exception) {
            println("EPG: Exception in refreshEpg: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Check if EPG data needs to be refreshed based on cache expiration
     */
    suspend fun shouldRefreshEpg(): Boolean {
        return cacheManager.shouldRefreshEpg()
    }

    /**
     * Parse EPG with a streaming approach
     * Uses ResponseBody directly instead of loading entire content into memory
     *
     * @param body The response body to parse
     * @param replaceAll If true, clears all existing entries first.
     *                   If false, keeps existing entries and uses upsert strategy.
     */
    private suspend fun parseAndSaveEpg(body: ResponseBody, replaceAll: Boolean = false) {
        // The use block closes the response stream whether parsing completes or throws; any error
        // is rethrown as a new Exception carrying only the original message text.
        try {
            // Use the body directly with streaming parser
            body.use { responseBody ->
                println("EPG: Starting streaming XML parsing")

                val factory = XmlPullParserFactory.newInstance()
                // With namespaces off, tag names are matched as the plain strings programme, title
                // and desc.
                factory.isNamespaceAware = false
                val parser = factory.newPullParser()

                // USE STREAMING MODE - read directly from response stream
                parser.setInput(responseBody.charStream())

                // Handles fourteen digits followed by a space and an offset such as +0100; the
                // offset in the string decides the instant, so the UTC zone set here has no effect
                // on those values.
                val dateFormatWithTZ = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
                dateFormatWithTZ.timeZone = TimeZone.getTimeZone("UTC")

                // Fallback for bare fourteen-digit strings, which this format reads as UTC.
                val dateFormatUTC = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                dateFormatUTC.timeZone = TimeZone.getTimeZone("UTC")

                var eventType = parser.eventType
                var successCount = 0
                var errorCount = 0

                val epgBatch = mutableListOf<EpgEntryEntity>()

                // With replaceAll true, every row is deleted before any new row is written, so a
                // failure partway through leaves only the entries inserted before it.
                if (replaceAll) {
                    println("EPG: Clearing all entries (replaceAll=true)")
                    database.epgEntryDao().deleteAllEntries()
                } else {
                    println("EPG: Keeping existing entries, using upsert strategy (replaceAll=false)")
                }

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // Only programme start tags are handled; other elements, such as
                            // channel definitions, are skipped by the outer loop.
                            if (parser.name == "programme") {
                                try {
                                    // Missing channel, start or stop attributes become empty
                                    // strings; an empty start fails both date formats, so that
                                    // programme is counted as an error.
                                    val channelId = parser.getAttributeValue(null, "channel") ?: ""
                                    val startStr = parser.getAttributeValue(null, "start") ?: ""
                                    val stopStr = parser.getAttributeValue(null, "stop") ?: ""
                                    val lang = parser.getAttributeValue(null, "lang")

                                    // Read nested tags
                                    var title = ""
                                    var description: String? = null

                                    // Reads until the closing programme tag; nextText consumes
                                    // each title and desc through its end tag, and depth only
                                    // drops when that closing programme tag is reached.
                                    var depth = 1
                                    while (depth > 0) {
                                        // After this loop ends, eventType is the programme
                                        // END_TAG, and the next() call at the bottom of the outer
                                        // loop moves past it.
                                        eventType = parser.next()
                                        if (eventType == XmlPullParser.START_TAG) {
                                            when (parser.name) {
                                                "title" -> title = parser.nextText()
                                                "desc" -> description = parser.nextText()
                                            }
                                        }
                                        if (eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                                            depth--
                                        }
                                    }

                                    // Timestamps without an offset yield null here and fall through to the UTC format
                                    var startTimeSeconds = dateFormatWithTZ.parse(startStr, ParsePosition(0))?.time?.div(1000) ?: 0
                                    var stopTimeSeconds = dateFormatWithTZ.parse(stopStr, ParsePosition(0))?.time?.div(1000) ?: 0

                                    // Zero marks a failed parse. The fallback runs only for a
                                    // fourteen-character start with no offset, and then reparses
                                    // both start and stop as UTC, replacing any stop value the
                                    // offset format produced.
                                    if (startTimeSeconds == 0L && startStr.length == 14) {
                                        startTimeSeconds = dateFormatUTC.parse(startStr)?.time?.div(1000) ?: 0
                                        stopTimeSeconds = dateFormatUTC.parse(stopStr)?.time?.div(1000) ?: 0
                                    }

                                    // An entry is built only if both times resolved; otherwise it
                                    // is counted in errorCount and dropped.
                                    if (startTimeSeconds != 0L && stopTimeSeconds != 0L) {
                                        // For channel abc starting at 1700000000, the id is
                                        // abc_1700000000, so two programmes on one channel with
                                        // the same start share an id. lang defaults to en and
                                        // epgId repeats channelId.
                                        val epgEntry = EpgEntryEntity(
                                            id = "${channelId}_$startTimeSeconds",
                                            channelId = channelId,
                                            title = title,
                                            lang = lang ?: "en",
                                            start = startStr,
                                            end = stopStr,
                                            description = description,
                                            epgId = channelId,
                                            startTimestamp = startTimeSeconds,
                                            stopTimestamp = stopTimeSeconds
                                        )

                                        epgBatch.add(epgEntry)
                                        successCount++

                                        if (epgBatch.size >= BATCH_SIZE) {
                                            // Use upsert strategy: update existing entries, insert new ones
                                            database.epgEntryDao().insertEpgEntries(epgBatch.toList())
                                            // The batch was copied with toList before this clear,
                                            // so the DAO receives a list that is not emptied
                                            // afterwards.
                                            epgBatch.clear()
                                        }
                                    } else {
                                        errorCount++
                                    }
                                } catch (e: Exception) {
                                    // A failure inside one programme is counted and the outer loop
                                    // keeps reading the following events.
                                    errorCount++
                                }
                            }
                        }
                    }
                    // Advances on every event type, including the programme END_TAG left by the
                    // inner loop.
                    eventType = parser.next()
                }

                // Insert remaining entries using upsert strategy
                if (epgBatch.isNotEmpty()) {
                    // Flushes the final partial batch; for example, 1234 entries are written as
                    // 500, 500 and then 234.
                    database.epgEntryDao().insertEpgEntries(epgBatch)
                }
                epgBatch.clear()

                println("EPG: Processed $successCount successfully, $errorCount failed")

                // Clean up old EPG entries after refresh (cache expiration)
                val cutoffTime = (System.currentTimeMillis() / 1000) - RETENTION_SECONDS

                // Get count before cleanup for debugging
                val countBefore = database.epgEntryDao().getEntriesCount()
                // The cutoff is the current time minus 259200 seconds; which column is compared to
                // it is decided by the DAO.
                database.epgEntryDao().deleteOldEntries(cutoffTime)
                val countAfter = database.epgEntryDao().getEntriesCount()
                // Because the two counts come before and after the delete, the difference is the
                // number of rows the cleanup removed.
                val deletedCount = countBefore - countAfter
                println("EPG: Cleaned up $deletedCount old entries")
            }
        } catch (e: Exception) {
            println("EPG ERROR: Failed to parse XML: ${e.message}")
            println("EPG ERROR: Type: ${e.javaClass.simpleName}")
            throw Exception("Failed to parse EPG XML: ${e.message}")
        }
    }

    suspend fun getProgramsForTimeRange(
        channelId: String,
        startTime: Long,
        endTime: Long
    ): List<EpgEntryEntity> {
        // Unlike getProgramsForChannelsTimeRange, this returns the DAO's list for a single channel
        // without grouping.
        return database.epgEntryDao().getProgramsForTimeRange(channelId, startTime, endTime)
    }

    companion object {
        /**
         * Sets how many parsed entities are held in memory before each database write.
         */
        private const val BATCH_SIZE = 500
        // Keep 72 hours (3 days) of EPG data for cache
        private const val RETENTION_SECONDS = 72L * 60 * 60
    }
}
