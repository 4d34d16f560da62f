package com.elvodex.tv.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CacheManagerTest {
    private val cacheManager = CacheManager(CacheTimestampDataStore(ApplicationProvider.getApplicationContext()))

    @Test
    fun playlistIsFetchedWhenMissingThrottledAfterAnAttemptAndFreshOnceStored() = runBlocking {
        cacheManager.clearAllCaches()
        assertTrue(cacheManager.shouldRefreshPlaylist())

        cacheManager.markPlaylistRefreshAttempt()
        assertFalse(cacheManager.shouldRefreshPlaylist())

        cacheManager.clearAllCaches()
        cacheManager.updatePlaylistTimestamps()
        assertFalse(cacheManager.shouldRefreshPlaylist())
        assertTrue(cacheManager.isPlaylistCacheFresh())

        cacheManager.clearAllCaches()
        assertTrue(cacheManager.shouldRefreshPlaylist())
        assertFalse(cacheManager.isPlaylistCacheFresh())
    }

    @Test
    fun epgIsFetchedUntilItsTimestampIsStored() = runBlocking {
        cacheManager.clearAllCaches()
        assertTrue(cacheManager.shouldRefreshEpg())
        assertFalse(cacheManager.isEpgCacheFreshForStartup())

        cacheManager.updateEpgTimestamp()
        assertFalse(cacheManager.shouldRefreshEpg())
        assertTrue(cacheManager.isEpgCacheFreshForStartup())
    }
}
