package com.elvodex.tv.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.model.LiveStreamEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogueDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun stream(id: String, category: String, epg: String? = null) = LiveStreamEntity(
        streamId = id, num = id.toInt(), name = "Channel $id", streamType = "live", streamIcon = null,
        epgChannelId = epg, added = "", categoryId = category, customSid = null, tvArchive = 0,
        directSource = null, tvArchiveDuration = 0
    )

    private fun programme(channel: String, start: Long, stop: Long) = EpgEntryEntity(
        id = "${channel}_$start", epgId = channel, title = "P$start", lang = "en", start = "", end = "",
        description = null, channelId = channel, startTimestamp = start, stopTimestamp = stop
    )

    @Test
    fun categoriesKeepServerOrderAndOnlyNonEmptyOnesAreListedAsSuch() = runBlocking {
        val categories = db.liveCategoryDao()
        categories.insertCategories(listOf(LiveCategoryEntity("9", "Old", 0, order = 0)))
        categories.replaceAllCategories(
            listOf(LiveCategoryEntity("3", "Kids", 0, order = 2), LiveCategoryEntity("1", "News", 0, order = 0),
                LiveCategoryEntity("2", "Sports", 0, order = 1))
        )
        db.liveStreamDao().replaceAllStreams(listOf(stream("101", "1"), stream("102", "1"), stream("106", "3")))

        assertEquals(listOf("3", "1", "2"), categories.getAllCategories().first().map { it.categoryId })
        assertEquals(listOf("1", "3"), categories.getNonEmptyCategories().first().map { it.categoryId })
        assertEquals("Sports", categories.getCategoryById("2")?.categoryName)
        assertEquals(listOf("101", "102"), db.liveStreamDao().getStreamsByCategory("1").first().map { it.streamId })
    }

    @Test
    fun programmesOfATimeRangeAreThoseOverlappingIt() = runBlocking {
        val epg = db.epgEntryDao()
        epg.insertEpgEntries(
            listOf(
                programme("news.one", 1000, 2000), programme("news.one", 2000, 3000),
                programme("news.one", 3000, 4000), programme("sport.arena", 1500, 2500),
                programme("kids.planet", 2000, 3000)
            )
        )

        val inRange = epg.getProgramsForChannelsTimeRange(listOf("news.one", "sport.arena"), 2500, 3500)
        assertEquals(listOf("news.one_2000", "news.one_3000", "sport.arena_1500"), inRange.map { it.id })
        // One airing through the whole window, and one started before it and ending inside it.
        assertEquals(listOf("news.one_2000"), epg.getProgramsForChannelsTimeRange(listOf("news.one"), 2200, 2800).map { it.id })
        assertEquals(listOf("news.one_2000", "news.one_3000"), epg.getProgramsForTimeRange("news.one", 2500, 3500).map { it.id })
        assertEquals("news.one_2000", epg.getCurrentProgram("news.one", 2000)?.id)
        assertEquals("news.one_3000", epg.getNextProgram("news.one", 2000)?.id)

        epg.deleteOldEntries(2500)
        assertEquals(4, epg.getEntriesCount())
    }
}
