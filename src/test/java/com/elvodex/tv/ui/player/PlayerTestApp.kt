package com.elvodex.tv.ui.player

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import coil.ImageLoader
import com.elvodex.tv.data.api.IptvApi
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.realtime.RealtimeClient
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.ImageRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.SyncManager
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubserver.StubServer

/** The app's objects joined as the app module joins them, pointed at the stub and logged in as alice. */
class PlayerTestApp(val server: StubServer) {
    val ctx: Application = ApplicationProvider.getApplicationContext()

    init {
        System.setProperty("api.base.url", server.baseUrl())
        System.setProperty("media.base.url", server.baseUrl())
    }

    private val retrofit = Retrofit.Builder().baseUrl(System.getProperty("api.base.url")!!).client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val xtream = retrofit.create(XtreamApi::class.java)
    private val realtimeApi = retrofit.create(RealtimeApi::class.java)
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
    private val credentials = CredentialsDataStore(ctx)
    val cache = CacheManager(CacheTimestampDataStore(ctx))
    val prefs = PlayerPreferencesDataStore(ctx)
    val auth = AuthRepository(xtream, credentials)
    val playlists = PlaylistRepository(
        xtream, retrofit.create(IptvApi::class.java), retrofit.create(PlaylistResolveApi::class.java), db,
        credentials, cache, RealtimeClient(OkHttpClient(), realtimeApi), realtimeApi
    )
    private val epg = EpgRepository(xtream, db, credentials, cache)

    init {
        runBlocking {
            auth.login("alice", "alice-pass").getOrThrow()
            // Fresh caches: no deferred refresh runs beside the player.
            cache.updatePlaylistTimestamps()
            cache.updateEpgTimestamp()
        }
    }

    fun playerViewModel(): PlayerViewModel {
        runCatching { WorkManager.initialize(ctx, Configuration.Builder().build()) }
        val sync = SyncManager(WorkManager.getInstance(ctx))
        return PlayerViewModel(
            auth, epg, ImageRepository(ctx, ImageLoader(ctx)), playlists, prefs,
            AutoLoginUseCase(auth, playlists, sync, cache, epg), cache
        )
    }

    fun requested(prefix: String, vararg parts: String) =
        server.requests().any { r -> r.startsWith(prefix) && parts.all { it in r } }

    /** Runs the main looper (and [step]) on a fake clock, with real time for the player's threads. */
    fun idleUntil(step: () -> Unit = {}, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return condition()
    }

    fun close() {
        PlayerManager.releasePlayers()
        shadowOf(Looper.getMainLooper()).idle()
        db.close()
        server.stop()
    }
}
