package com.elvodex.tv.ui.player

import android.app.Application
import android.os.Looper
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The app's module pointed at the stub and logged in as alice. */
class PlayerTestApp(val server: StubServer) {
    val kit = DataLayerKit(server)
    val ctx = kit.context as Application
    val playlists = kit.get<PlaylistRepository>()

    init {
        runBlocking {
            kit.get<AuthRepository>().login("alice", "alice-pass").getOrThrow()
            // Fresh caches: no deferred refresh runs beside the player.
            kit.get<CacheManager>().updatePlaylistTimestamps()
            kit.get<CacheManager>().updateEpgTimestamp()
        }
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
        kit.close()
    }
}
