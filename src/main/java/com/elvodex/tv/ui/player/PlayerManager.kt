package com.elvodex.tv.ui.player

import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import com.elvodex.tv.data.datastore.PlaybackMode
import com.elvodex.tv.data.datastore.PlaybackPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class SurfaceBinding(
    val id: Int,
    val surface: Surface?,
    val generation: Int
) {
    fun matches(player: ExoPlayer?): Boolean = player != null && surface != null
}

data class PlaybackProfile(
    val bufferConfig: BufferConfig,
    val openTimeoutMillis: Int,
    val allowRecovery: Boolean,
    val shortTimeouts: Boolean,
    val allowRedirects: Boolean
)

/**
 * Redirects always follow prefs. BLAZING and ULTRA_FAST fix the last buffer value and short
 * timeouts, ignoring prefs for both.
 */
private fun PlaybackMode.toProfile(prefs: PlaybackPreferences): PlaybackProfile {
    return when (this) {
        PlaybackMode.BLAZING -> PlaybackProfile(
            bufferConfig = BufferConfig(3_000, 7_000, 500, 1_000),
            openTimeoutMillis = 2_000,
            allowRecovery = true,
            shortTimeouts = true,
            allowRedirects = prefs.allowRedirects
        )
        PlaybackMode.ULTRA_FAST -> PlaybackProfile(
            bufferConfig = BufferConfig(4_000, 9_000, 800, 1_500),
            openTimeoutMillis = 2_500,
            allowRecovery = true,
            shortTimeouts = true,
            allowRedirects = prefs.allowRedirects
        )
        PlaybackMode.FAST -> PlaybackProfile(
            bufferConfig = BufferConfig(7_000, 20_000, 1_500, prefs.rebufferPaddingMs),
            openTimeoutMillis = 3_000,
            allowRecovery = true,
            shortTimeouts = prefs.shortTimeouts,
            allowRedirects = prefs.allowRedirects
        )
        // maxOf keeps the last buffer value at least 3,500: prefs 2,000 gives 3,500, prefs 5,000
        // gives 5,000. Only this mode turns recovery off.
        PlaybackMode.SLOW -> PlaybackProfile(
            bufferConfig = BufferConfig(15_000, 50_000, 2_000, maxOf(prefs.rebufferPaddingMs, 3_500)),
            openTimeoutMillis = 5_000,
            allowRecovery = false,
            shortTimeouts = false,
            allowRedirects = prefs.allowRedirects
        )
    }
}

object PlayerManager {
    /**
     * Empty defaults let implementers override just the callback they need.
     */
    interface PlaybackLifecycleListener {
        fun onPlaybackStarted(streamId: Long, sourceIndex: Int) {}
        fun onPlaybackStopped(streamId: Long?, sourceIndex: Int) {}
    }
    private var _previewPlayer: ExoPlayer? = null
    private val _previewPlayerFlow = MutableStateFlow<ExoPlayer?>(null)

    private var _fullscreenPlayer: ExoPlayer? = null
    private val _fullscreenPlayerFlow = MutableStateFlow<ExoPlayer?>(null)

    var previewPlayer: ExoPlayer?
        get() = _previewPlayer
        /**
         * The backing field and the flow are updated together, so readers of either see the same
         * player.
         */
        private set(value) {
            _previewPlayer = value
            _previewPlayerFlow.value = value
        }
    val previewPlayerFlow: StateFlow<ExoPlayer?> = _previewPlayerFlow.asStateFlow()

    var fullscreenPlayer: ExoPlayer?
        get() = _fullscreenPlayer
        private set(value) {
            _fullscreenPlayer = value
            _fullscreenPlayerFlow.value = value
        }
    val fullscreenPlayerFlow: StateFlow<ExoPlayer?> = _fullscreenPlayerFlow.asStateFlow()

    /**
     * Passing null has the same effect as clearPreviewPlayer.
     */
    fun registerPreviewPlayer(player: ExoPlayer?) {
        previewPlayer = player
    }

    fun registerFullscreenPlayer(player: ExoPlayer?) {
        fullscreenPlayer = player
    }

    fun clearPreviewPlayer() { previewPlayer = null }
    fun clearFullscreenPlayer() { fullscreenPlayer = null }

    /**
     * The fullscreen flow receives the player before preview is cleared, so no collector sees it
     * missing from both. A null preview leaves fullscreen null too.
     */
    fun transferToFullscreen() {
        val player = previewPlayer
        val setPlayer: (ExoPlayer?) -> Unit = { _fullscreenPlayer = it }
        val publishPlayer: (ExoPlayer?) -> Unit = { _fullscreenPlayerFlow.value = it }
        setPlayer(player)
        publishPlayer(player)
        previewPlayer = null
    }

    /**
     * This mirrors transferToFullscreen: preview is published before fullscreen is cleared.
     */
    fun transferToPreview() {
        val player = fullscreenPlayer
        val setPlayer: (ExoPlayer?) -> Unit = { _previewPlayer = it }
        val publishPlayer: (ExoPlayer?) -> Unit = { _previewPlayerFlow.value = it }
        setPlayer(player)
        publishPlayer(player)
        fullscreenPlayer = null
    }
}
data class ControllableRecovery(val onRetry: (() -> Unit)? = null)
