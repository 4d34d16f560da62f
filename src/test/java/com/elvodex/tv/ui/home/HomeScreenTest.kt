/*
 * Runs HomeScreen on a television-qualified landscape Robolectric activity with native graphics.
 * The backing DataLayerKit has alice logged in and the live lists loaded. setUp also loads the
 * EPG, VOD and series data, except for tests whose name starts with "fresh": for those it clears
 * every cache timestamp, leaving Home as it is after a first login. The composed content swaps to
 * SeriesDetailScreen once a series is selected, and channel and VOD selections are recorded in
 * fields. Helpers pump the main looper with real time so that IO work and Compose catch up.
 */
package com.elvodex.tv.ui.home

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasRequestFocusAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.ui.withComponentActivity
import com.elvodex.tv.ui.series.SeriesDetailScreen
import com.elvodex.tv.ui.series.SeriesDetailViewModel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = withComponentActivity(compose)

    /**
     * TestName lets setUp branch on the name of the running method.
     */
    @get:Rule
    val name = TestName()

    private lateinit var kit: DataLayerKit
    private lateinit var playlists: PlaylistRepository
    private lateinit var vm: HomeViewModel
    private lateinit var epg: EpgRepository
    /**
     * Set by onChannelSelected to the channel opened full screen; vod likewise holds the id of the
     * chosen movie.
     */
    private var fullscreen: LiveStreamEntity? = null
    private var vod: String? = null
    /**
     * Passed into HomeScreen as state, so a test can ask for a channel after composition. Home
     * sets it back to null once it has handled the request.
     */
    private val resume = mutableStateOf<String?>(null)

    @Before
    fun setUp() {
        kit = DataLayerKit()
        playlists = kit.get()
        epg = kit.get()
        val cache = kit.get<CacheManager>()
        runBlocking {
            kit.get<AuthRepository>().login("alice", "alice-pass", "Living Room").getOrThrow()
            listOf(playlists.refreshLiveCategories(), playlists.refreshLiveStreams()).forEach { it.getOrThrow() }
            // A "fresh" test starts from the live lists alone, as Home does after a first login.
            if (name.methodName.startsWith("fresh")) cache.cacheTimestampDataStore.clearAllTimestamps() else listOf(
                epg.refreshEpg(), playlists.refreshVodCategories(), playlists.refreshVodStreams(),
                playlists.refreshSeriesCategories(), playlists.refreshSeriesStreams(), playlists.refreshSeriesInfo()
            ).forEach { it.getOrThrow() }
        }
        vm = kit.get()
        compose.setContent {
            // remember keeps the opened series across recompositions; setting it replaces Home
            // with the detail screen.
            var seriesId by remember { mutableStateOf<String?>(null) }
            val opened = seriesId
            if (opened == null) {
                HomeScreen(
                    onChannelSelected = { fullscreen = it },
                    onSeriesSelected = { seriesId = it },
                    onVodSelected = { vod = it },
                    resumeChannelId = resume,
                    viewModel = vm,
                )
            } else {
                // A fresh SeriesDetailViewModel is resolved for the opened id. The empty callbacks
                // leave the test on this screen.
                SeriesDetailScreen(opened, kit.get<SeriesDetailViewModel>(), onBack = {}, onEpisodeSelected = {})
            }
        }
        // Every test starts once the first channel, News One, is on screen.
        shown("News One")
    }

    @After
    fun tearDown() {
        // Teardown order: the view model's coroutines are cancelled, the players are released,
        // queued main-looper work is run, and only then is the kit closed.
        vm.viewModelScope.cancel()
        PlayerManager.releasePlayers()
        shadowOf(Looper.getMainLooper()).idle()
        kit.close()
    }

    /** Runs the main looper with real time for the IO threads until the condition holds. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Each round lets Compose go idle, moves the looper clock 50 ms and sleeps 20 ms so IO
            // threads progress. After 20 seconds the final assert fails.
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shown(vararg texts: String) = until { texts.all { count(it) > 0 } }
    /**
     * Smallest top edge among the matching nodes, used to compare vertical order on screen.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().minOf { it.boundsInRoot.top }
    /**
     * Keys go to the root, and waitForIdle after each one lets focus move before the next key.
     */
    private fun press(keys: List<Key>) = keys.forEach { key ->
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    @Test
    fun guideListsCategoriesChannelsAndTheProgrammeOnNowAndDpadSwitchesCategory() {
        // Categories are listed top to bottom as News, Sports, Kids.
        assertTrue(top("News") < top("Sports") && top("Sports") < top("Kids"))
        shown("World Report", "Business Daily", "News at Noon", "World Report Live")
        // The time header labels the window's first half hour (epoch seconds) in local time.
        shown(SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(vm.uiState.value.visibleTimeStart * 1000)))
        // Sport Arena belongs to another category and is not shown yet.
        assertEquals(0, count("Sport Arena"))

        // Left from the programme on now opens the category list; Down moves to the next category.
        press(listOf(Key.DirectionLeft, Key.DirectionDown))
        // Down alone swaps in category 2's channels and removes News One.
        shown("Sport Arena", "Goal TV")
        until { count("News One") == 0 }
        assertEquals("2", vm.uiState.value.selectedCategory?.categoryId)
        // The list keeps the keys though the focused row went with the old channels; Centre takes
        // the category, and its release selects no channel.
        press(listOf(Key.DirectionDown, Key.DirectionCenter))
        until { vm.uiState.value.navigationMode == NavigationMode.GUIDE }
        assertEquals("3", vm.uiState.value.selectedCategory?.categoryId)
        // The category change left no channel previewing.
        assertEquals(null, vm.uiState.value.previewChannel)
    }

    @Test
    fun selectingAChannelPreviewsItAndSelectingItAgainOpensItFullScreen() {
        // Centre on the focused first channel previews it without leaving Home.
        press(listOf(Key.DirectionCenter))
        until { PlayerManager.currentStream.value?.streamId == "101" }
        assertNotNull(PlayerManager.previewPlayer.value)
        // The preview player requests the stream from the stub's live path with alice's name and
        // password in it.
        until { kit.stub.requests().any { it.startsWith("GET /live/alice/alice-pass/101") } }
        assertEquals(null, fullscreen)

        // A second centre on the channel already previewing opens it full screen.
        press(listOf(Key.DirectionCenter))
        assertEquals("101", fullscreen?.streamId)
    }

    @Test
    fun freshHomeWithoutEpgThenTheGuideArrivesAndCentreStillPreviewsTheFocusedChannel() {
        // Without EPG data the rows show the placeholder.
        shown("No information")
        // Loading the EPG while Home is on screen replaces the placeholder.
        runBlocking { epg.refreshEpg().getOrThrow() }
        shown("News at Noon")
        until { count("No information") == 0 }
        // Focus survives the guide update, so centre still previews channel 101.
        press(listOf(Key.DirectionCenter))
        until { PlayerManager.currentStream.value?.streamId == "101" }
    }

    @Test
    fun freshHomeStoresTheSeriesThenFetchesTheirInfoAndEpisodes() {
        // setUp loaded only the live lists, so the five episodes of series 301 can appear only if
        // Home fetches the series, their info and episodes itself.
        until { runBlocking { kit.db.seriesEpisodeDao().getEpisodesForSeries("301") }.size == 5 }
    }

    @Test
    fun aResumedChannelOfAnotherCategoryOpensThatCategoryFocusedOnIt() {
        // Set after composition; channel 105 belongs to category 2.
        resume.value = "105"
        shown("Sport Arena", "Goal TV")
        // Home clears the request once it has focused the channel.
        until { resume.value == null && vm.uiState.value.focusedChannel?.streamId == "105" }
        assertEquals("2", vm.uiState.value.selectedCategory?.categoryId)
    }

    @Test
    fun groupRenameAndChannelReorderFromTheChangeFeedChangeTheLists() {
        // Realtime must start before the test goes on; the screen then shows its status text.
        runBlocking { assertTrue(playlists.startRealtimeForCurrentUser()) }
        shown("Live updates on")
        // Two changes are queued on the stub's feed: category 1 renamed to Headlines, and channels
        // reordered as 103, 101, 102.
        kit.stub.addChange("11", "group_updated", mapOf("action" to "update", "group_data" to mapOf("id" to "1", "name" to "Headlines")))
        kit.stub.addChange("11", "channels_reordered", mapOf("channel_ids" to listOf("103", "101", "102")))
        // A single poll fetches both changes.
        playlists.pollRealtimeOnce()

        // The list and the guide's header both show the new name.
        until { count("Headlines") == 2 && count("News") == 0 }
        // The rows now follow the order from the feed.
        until { top("Business Daily") < top("News One") && top("News One") < top("World Report") }
    }

    @Test
    fun vodTabListsMoviesByCategoryAndASeriesOpensItsSeasonsAndEpisodes() {
        // Left twice reaches the main menu, Down highlights VOD, Centre opens it.
        press(listOf(Key.DirectionLeft, Key.DirectionLeft, Key.DirectionDown, Key.DirectionCenter))
        shown("Action", "Night Run", "Steel Harbor")
        // The focused poster's Play button (after the hero's) keeps showing once it takes the
        // focus, and plays the movie.
        compose.onAllNodes(hasRequestFocusAction() and hasAnyChild(hasContentDescription("Play Night Run"))).onLast()
            .requestFocus()
        press(listOf(Key.DirectionCenter))
        // Play on the Night Run poster chose movie 201.
        assertEquals("201", vod)
        // Down moves from the first poster to the next category's row.
        press(listOf(Key.DirectionDown))
        shown("Drama", "Quiet Fields", "Letters Home")

        // The filter is set on the view model directly, not through keys.
        vm.setVodFilter(VodFilter.SERIES)
        shown("Crime", "Harbor Precinct")
        // Centre opens the focused series, which swaps in SeriesDetailScreen.
        press(listOf(Key.DirectionCenter))
        shown("Season 1", "Season 2", "S1 • E1 Arrival", "S1 • E2 Low Tide")
        // Within a season, episodes are listed in episode order.
        assertTrue(top("S1 • E1 Arrival") < top("S1 • E2 Low Tide"))

        // Right brings up season 2's episodes.
        press(listOf(Key.DirectionRight))
        shown("S2 • E1 New Harbor", "S2 • E2 Undertow")
    }
}
