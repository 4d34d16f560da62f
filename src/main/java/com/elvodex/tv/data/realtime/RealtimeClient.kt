/*
 * Runs at most one polling loop at a time on its own IO scope, plus any polls requested through
 * pollOnce; a mutex makes each poll wait for the one before it to finish. start and stop are
 * synchronized and replace or clear the loop's job and the playlist id. poll reads the playlist id
 * and cursor, moves the cursor forward as changes arrive, and tracks a connected flag so that
 * Disconnected only ever follows a Connected.
 */
package com.elvodex.tv.data.realtime

import android.util.Log
import com.elvodex.tv.data.api.RealtimeApi
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Follows a playlist's change feed (RealtimeApi.getChanges) by polling it while started, and
 * reports each change, in feed order, as a [RealtimeEvent.Message]; each answer of the feed is also
 * reported as [RealtimeEvent.Connected]. The cursor of the last change
 * seen is kept, so a restart continues where the feed was left.
 */
class RealtimeClient(
    private val okHttpClient: OkHttpClient,
    private val realtimeApi: RealtimeApi
) {
    companion object {
        private const val TAG = "RealtimeClient"
        private const val POLL_INTERVAL_MS = 5_000L
    }

    /**
     * With no subscriber, emitted events are dropped, since nothing is replayed. With a slow
     * subscriber, emit in poll suspends once the 64 extra slots fill and keeps holding the mutex,
     * while tryEmit in stop gives up instead of waiting.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events.asSharedFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pollMutex = Mutex()
    private val gson = Gson()

    @Volatile private var playlistId: String? = null
    @Volatile private var cursor: Double? = null
    @Volatile private var connected = false
    private var pollJob: Job? = null

    /**
     * Starts polling the playlist's feed; a null cursor keeps the one stored earlier.
     * The feed needs no credentials, so username and password are not sent.
     */
    @Synchronized
    fun start(playlistId: String, cursor: Double?, username: String?, password: String?) {
        pollJob?.cancel()
        this.playlistId = playlistId
        if (cursor != null) this.cursor = cursor
        pollJob = scope.launch {
            // The first poll runs at once and each later one 5,000 ms after the previous poll
            // ends, so a 2 s request makes the time from one poll's start to the next about 7 s.
            while (isActive) {
                poll()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        pollJob?.cancel()
        pollJob = null
        playlistId = null
        if (connected) {
            connected = false
            _events.tryEmit(RealtimeEvent.Disconnected)
        }
    }

    /** Polls the feed now, outside the regular interval; does nothing while stopped. */
    fun pollOnce() {
        if (playlistId == null) return
        scope.launch { poll() }
    }

    fun updateCursor(cursor: Double) {
        this.cursor = cursor
    }

    private suspend fun poll() = pollMutex.withLock {
        val id = playlistId ?: return@withLock
        try {
            val response = realtimeApi.getChanges(id, cursor)
            // Reported on every answer, so a collector that joins later also learns the link is up.
            connected = true
            _events.emit(RealtimeEvent.Connected)
            for (event in response.events) {
                // A missing type becomes an empty string, and a missing payload becomes the string
                // {}.
                _events.emit(RealtimeEvent.Message(event.type ?: "", gson.toJson(event.payload ?: emptyMap<String, Any>())))
                event.cursor?.let { cursor = it }
            }
            // A cursor on the answer itself is applied after the per-event cursors, so it replaces
            // the last event's cursor.
            response.cursor?.let { cursor = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "poll failed for playlistId=$id", e)
            _events.emit(RealtimeEvent.Error(e.message))
            if (connected) {
                connected = false
                _events.emit(RealtimeEvent.Disconnected)
            }
        }
    }
}
