package com.elvodex.tv.ui.player

import android.content.Context
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.elvodex.tv.data.datastore.PlaybackMode
import com.elvodex.tv.data.datastore.PlaybackPreferences
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.util.NetworkMonitor
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class SurfaceBinding(
    val id: Int,
    val surface: Surface?,
    val generation: Int
) {
    fun matches(player: ExoPlayer?): Boolean = player != null && surface != null
}

/**
 * Redirects always follow prefs. BLAZING and ULTRA_FAST fix the last buffer value and short
 * timeouts, ignoring prefs for both.
 */
internal fun PlaybackMode.toProfile(prefs: PlaybackPreferences): PlaybackProfile {
    return when (this) {
        PlaybackMode.BLAZING -> PlaybackProfile(
            bufferConfig = BufferConfig(3_000, 7_000, 500, 1_000),
            openTimeoutMillis = 2_000,
            allowRecovery = true,
            shortTimeouts = true,
            allowRedirects = prefs.allowRedirects,
            liveTargetOffsetMs = prefs.liveTargetOffsetMs,
            aggressiveAbr = prefs.aggressiveAbr
        )
        PlaybackMode.ULTRA_FAST -> PlaybackProfile(
            bufferConfig = BufferConfig(4_000, 9_000, 800, 1_500),
            openTimeoutMillis = 2_500,
            allowRecovery = true,
            shortTimeouts = true,
            allowRedirects = prefs.allowRedirects,
            liveTargetOffsetMs = prefs.liveTargetOffsetMs,
            aggressiveAbr = prefs.aggressiveAbr
        )
        PlaybackMode.FAST -> PlaybackProfile(
            bufferConfig = BufferConfig(7_000, 20_000, 1_500, prefs.rebufferPaddingMs),
            openTimeoutMillis = 3_000,
            allowRecovery = true,
            shortTimeouts = prefs.shortTimeouts,
            allowRedirects = prefs.allowRedirects,
            liveTargetOffsetMs = prefs.liveTargetOffsetMs,
            aggressiveAbr = prefs.aggressiveAbr
        )
        // maxOf keeps the last buffer value at least 3,500: prefs 2,000 gives 3,500, prefs 5,000
        // gives 5,000. Only this mode turns recovery off.
        PlaybackMode.SLOW -> PlaybackProfile(
            bufferConfig = BufferConfig(15_000, 50_000, 2_000, maxOf(prefs.rebufferPaddingMs, 3_500)),
            openTimeoutMillis = 5_000,
            allowRecovery = false,
            shortTimeouts = false,
            allowRedirects = prefs.allowRedirects,
            liveTargetOffsetMs = prefs.liveTargetOffsetMs,
            aggressiveAbr = prefs.aggressiveAbr
        )
    }
}

/**
 * Singleton manager for ExoPlayer instances to prevent unnecessary recreation
 * Supports dual-player architecture for zero-flicker transitions between preview and fullscreen
 *
 * PUBLIC API:
 * - playPreviewStream(): Starts playback in preview mode
 * - playFullscreenStream(): Starts playback in fullscreen mode
 * - transferToFullscreen(): Transfers existing player to fullscreen (for instant switch)
 * - transferToPreview(): Transfers existing player to preview
 * - getPlayerForStream(): Gets existing player if available
 * - retryPlayback(): Retries failed playback
 * - clearPlayers(): Clears all player references from state
 * - releasePlayers(): Releases all player resources
 */
object PlayerManager {
    enum class PlayerMode {
        PREVIEW, FULLSCREEN, NONE
    }
    /**
     * Empty defaults let implementers override just the callback they need.
     */
    interface PlaybackLifecycleListener {
        fun onPlaybackStarted(streamId: Long, sourceIndex: Int) {}
        fun onPlaybackStopped(streamId: Long?, sourceIndex: Int) {}
    }

    // Automatic retry configuration
    internal const val INITIAL_RETRY_DELAY_MS = 1000L
    internal const val MAX_RETRY_DELAY_MS = 60000L
    internal const val BACKOFF_MULTIPLIER = 2.0
    internal const val STABLE_PLAYBACK_DURATION_MS = 5000L
    internal const val LONG_BUFFERING_THRESHOLD_MS = 15000L

    // Network monitoring
    internal var networkMonitor: NetworkMonitor? = null

    // Dual-player architecture: separate players for preview and fullscreen
    internal var _previewPlayer: ExoPlayer? = null
    internal var _fullscreenPlayer: ExoPlayer? = null

    // StateFlows for preview and fullscreen players
    private val _previewPlayerFlow = MutableStateFlow<ExoPlayer?>(null)
    val previewPlayer: StateFlow<ExoPlayer?> = _previewPlayerFlow.asStateFlow()

    private val _fullscreenPlayerFlow = MutableStateFlow<ExoPlayer?>(null)
    val fullscreenPlayer: StateFlow<ExoPlayer?> = _fullscreenPlayerFlow.asStateFlow()
    val previewPlayerFlow: StateFlow<ExoPlayer?> = _previewPlayerFlow.asStateFlow()
    val fullscreenPlayerFlow: StateFlow<ExoPlayer?> = _fullscreenPlayerFlow.asStateFlow()

    // Legacy support: map old API to new dual-player architecture
    val player: MutableStateFlow<ExoPlayer?> = _fullscreenPlayerFlow

    /**
     * There is one current stream shared by both slots, so preview and fullscreen are always
     * treated as playing the same stream.
     */
    private var _currentStream: LiveStreamEntity? = null
    private val _currentStreamFlow = MutableStateFlow<LiveStreamEntity?>(null)
    val currentStream: StateFlow<LiveStreamEntity?> = _currentStreamFlow.asStateFlow()

    // Playback health monitoring for automatic recovery
    internal val _previewHealthState = MutableStateFlow<PlaybackHealthState>(PlaybackHealthState.Playing)
    val previewHealthState: StateFlow<PlaybackHealthState> = _previewHealthState.asStateFlow()

    internal val _fullscreenHealthState = MutableStateFlow<PlaybackHealthState>(PlaybackHealthState.Playing)
    val fullscreenHealthState: StateFlow<PlaybackHealthState> = _fullscreenHealthState.asStateFlow()

    /**
     * NONE means neither slot is bound by a transfer. It decides which slot getPlayerForStream and
     * the transfers act on.
     */
    private var currentMode: PlayerMode = PlayerMode.NONE

    // Player pooling: reuse up to 2 ExoPlayer instances on channel switches
    private const val MAX_POOL_SIZE = 2
    /**
     * Holds stopped, cleared players ready for reuse, never more than MAX_POOL_SIZE.
     */
    private val playerPool = mutableListOf<ExoPlayer>()

    // Random generator for jitter in exponential backoff
    internal val random = Random()

    /**
     * State holder for automatic retry logic
     * Tracks retry attempts, stream information, and player context for each player instance
     */
    internal data class RetryState(
        val streamUrl: String,
        val userAgent: String,
        val playbackPreferences: PlaybackPreferences,
        val stream: LiveStreamEntity?,
        val isLiveStream: Boolean, // true for IPTV/EPG, false for VOD
        val attemptCount: Int = 0,
        val context: Context?, // Context used when retrying
        val vodPositionMs: Long = 0L // For VOD resume
    )

    // Track retry state per player instance
    internal val retryStates = mutableMapOf<ExoPlayer, RetryState>()

    // Coroutine scope for managing retry operations
    private val retryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Positive steady-state tracking (resets retry counter)
    internal val stablePlaybackStartTime = mutableMapOf<ExoPlayer, Long>()

    // Long buffering detection for recovery feedback
    internal val bufferingStartTime = mutableMapOf<ExoPlayer, Long>()

    // Cache DataSourceFactory and LoadControl to avoid recreating them on every build()
    private var cachedDataSourceFactory: Pair<String, DefaultHttpDataSource.Factory>? = null
    /**
     * Each cache holds one key and value pair, replaced whenever the key changes.
     */
    private var cachedLoadControl: Pair<String, DefaultLoadControl>? = null

    // Players that share the cached LoadControl must share one playback thread (Media3 checks it
    // when a second player prepares while the first still holds the LoadControl).
    private val playbackThread by lazy { HandlerThread("PlayerManager:Playback").apply { start() } }

    /**
     * Acquire a player from pool or create new one
     */
    private fun acquirePlayer(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences
    ): ExoPlayer {
        // A pooled player keeps the data source factory, load control, track selector and error
        // listener it was built with, so userAgent and playbackPreferences only take effect when
        // the pool is empty and a new player is built.
        return playerPool.removeFirstOrNull() ?: buildPlayer(context, userAgent, playbackPreferences)
    }

    /**
     * Release player back to pool
     * Clear state and add to pool for reuse
     */
    private fun releasePlayerToPool(player: ExoPlayer) {
        // Clear retry state
        retryStates.remove(player)

        // Return to pool if space available, otherwise release
        if (playerPool.size < MAX_POOL_SIZE) {
            // Stop and clear player state
            player.stop()
            // The player is cleared before pooling, with no media, position 0 and full volume, so
            // the next acquirePlayer starts from a blank state.
            player.clearMediaItems()
            player.seekTo(0)
            player.volume = 1f

            playerPool.add(player)
        } else {
            // The pool is full (MAX_POOL_SIZE is 2), so this instance is released and must not be
            // used again.
            player.release()
        }
    }

    /**
     * Parameters for the shared player transfer logic
     * Used by both transferToFullscreen and transferToPreview
     */
    private data class PlayerTransferParams(
        val player: ExoPlayer?,
        val stream: LiveStreamEntity?,
        val targetMode: PlayerMode,
        val existingPlayer: ExoPlayer?,
        val playerSetter: (ExoPlayer?) -> Unit,
        val flowSetter: (ExoPlayer?) -> Unit
    )

    /**
     * Internal helper to set player with deduplication
     * Uses PlayerTransferParams to reduce code duplication
     */
    private fun transferPlayer(params: PlayerTransferParams) {
        val (player, stream, targetMode, existingPlayer, playerSetter, flowSetter) = params

        // Prevent duplicate set
        if (existingPlayer != null && stream != null && _currentStream?.streamId == stream.streamId) {
            return
        }

        // Stop and return to pool if switching to different stream
        if (existingPlayer != null && (stream == null || _currentStream?.streamId != stream.streamId)) {
            // The old player is paused and stopped before it is pooled, and its slot is cleared
            // before the new player is set.
            existingPlayer.playWhenReady = false
            existingPlayer.stop()
            releasePlayerToPool(existingPlayer)
            playerSetter(null)
        }

        // Set new player
        playerSetter(player)
        _currentStream = stream
        flowSetter(player)
        _currentStreamFlow.value = stream
        /**
         * Binding null unbinds the slot and sets the mode to NONE.
         */
        currentMode = if (player != null) targetMode else PlayerMode.NONE
    }

    /**
     * Binds the given player to fullscreen mode, unmutes it and starts playback.
     */
    fun transferToFullscreen(player: ExoPlayer?, stream: LiveStreamEntity?) {
        transferPlayer(
            PlayerTransferParams(
                player = player,
                stream = stream,
                targetMode = PlayerMode.FULLSCREEN,
                existingPlayer = _fullscreenPlayer,
                playerSetter = { _fullscreenPlayer = it },
                flowSetter = { _fullscreenPlayerFlow.value = it }
            )
        )
        player?.let {
            // This runs even when transferPlayer returned early, so the passed player is always
            // unmuted and started.
            it.volume = 1f  // Ensure audio ON
            it.playWhenReady = true
            if (it.playWhenReady) {
                it.play()
            }
        }
    }

    /**
     * Binds the given player to preview mode, unmutes it and starts playback.
     */
    fun transferToPreview(player: ExoPlayer?, stream: LiveStreamEntity?) {
        transferPlayer(
            PlayerTransferParams(
                player = player,
                stream = stream,
                targetMode = PlayerMode.PREVIEW,
                existingPlayer = _previewPlayer,
                playerSetter = { _previewPlayer = it },
                flowSetter = { _previewPlayerFlow.value = it }
            )
        )
        player?.let {
            // This runs even when transferPlayer returned early, so the passed player is always
            // unmuted and started.
            it.volume = 1f  // Ensure audio ON
            it.playWhenReady = true
            if (it.playWhenReady) {
                it.play()
            }
        }
    }

    /**
     * Legacy setter that forwards to transferToFullscreen()
     * DEPRECATED: Use transferToFullscreen() or transferToPreview() directly
     */
    @Deprecated("Use transferToFullscreen() directly", ReplaceWith("transferToFullscreen(player, stream)"))
    fun setPlayer(player: ExoPlayer?, stream: LiveStreamEntity?) {
        transferToFullscreen(player, stream)
    }

    /**
     * Stops all players and returns them to the pool
     */
    private fun stopAllPlayers() {
        // Release back to pool instead of destroying
        _fullscreenPlayer?.let {
            it.playWhenReady = false
            it.stop()
            releasePlayerToPool(it)
            _fullscreenPlayer = null
            _fullscreenPlayerFlow.value = null
        }
        _previewPlayer?.let {
            it.playWhenReady = false
            it.stop()
            releasePlayerToPool(it)
            _previewPlayer = null
            _previewPlayerFlow.value = null
        }
        currentMode = PlayerMode.NONE
        _currentStream = null
        _currentStreamFlow.value = null
    }

    /**
     * Gets the best available player for a given stream
     * Returns null if no player matches the stream
     */
    fun getPlayerForStream(stream: LiveStreamEntity?): ExoPlayer? {
        // A null streamId never matches, even when the current stream's id is also null.
        if (stream == null || stream.streamId == null) return null

        // Check if we have a player for this exact stream
        val hasPreviewForStream = _previewPlayer != null && _currentStream?.streamId == stream.streamId
        val hasFullscreenForStream = _fullscreenPlayer != null && _currentStream?.streamId == stream.streamId

        // The slot matching currentMode wins. Since both slots share one current stream, the
        // fullscreen slot is checked before the preview slot.
        return when {
            // Return fullscreen player if we're in fullscreen mode and it's for this stream
            currentMode == PlayerMode.FULLSCREEN && hasFullscreenForStream -> _fullscreenPlayer
            // Return preview player if we're in preview mode and it's for this stream
            currentMode == PlayerMode.PREVIEW && hasPreviewForStream -> _previewPlayer
            // Return whichever player has this stream
            hasFullscreenForStream -> _fullscreenPlayer
            hasPreviewForStream -> _previewPlayer
            // No matching player
            else -> null
        }
    }

    /**
     * Checks if we already have a player for the given stream
     * Use this to avoid recreating the player
     */
    fun hasPlayerForStream(stream: LiveStreamEntity?): Boolean {
        if (stream == null || stream.streamId == null) return false
        return (_previewPlayer != null && _currentStream?.streamId == stream.streamId) ||
               (_fullscreenPlayer != null && _currentStream?.streamId == stream.streamId)
    }

    /**
     * Generates a cache key for DataSourceFactory based on userAgent and playback preferences
     */
    private fun getFactoryCacheKey(
        userAgent: String,
        playbackPreferences: PlaybackPreferences
    ): String {
        // For example, user agent "UA", mode HLS_PLAYLIST, redirects allowed and normal timeouts
        // give "UA-HLS_PLAYLIST-true-false".
        return "$userAgent-${playbackPreferences.playbackMode}-${playbackPreferences.allowRedirects}-${playbackPreferences.shortTimeouts}"
    }

    /**
     * Creates a cached HTTP data source factory with appropriate settings
     * Avoids recreating factory for same user agent/preferences combination
     */
    internal fun createDataSourceFactory(
        userAgent: String,
        playbackPreferences: PlaybackPreferences
    ): DefaultHttpDataSource.Factory {
        // Only one factory is cached, so a different key replaces the previous entry.
        val cacheKey = getFactoryCacheKey(userAgent, playbackPreferences)

        // Check cache
        cachedDataSourceFactory?.let { (key, factory) ->
            if (key == cacheKey) {
                return factory
            }
        }

        // Create new factory
        val profile = playbackPreferences.playbackMode.toProfile(playbackPreferences)
        // Connect and read timeouts are both 7000 ms with shortTimeouts and 10000 ms otherwise.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(profile.allowRedirects)
            .setConnectTimeoutMs(if (profile.shortTimeouts) 7000 else 10000)
            .setReadTimeoutMs(if (profile.shortTimeouts) 7000 else 10000)

        // Cache it
        cachedDataSourceFactory = cacheKey to factory
        return factory
    }

    /**
     * Creates a cached DefaultLoadControl with appropriate buffer settings
     * Avoids recreating LoadControl for same profile
     */
    private fun createLoadControl(
        playbackPreferences: PlaybackPreferences
    ): DefaultLoadControl {
        // The user agent is left empty, so the LoadControl key depends on the preferences alone,
        // and players with different user agents share one LoadControl.
        val cacheKey = getFactoryCacheKey("", playbackPreferences)

        // Check cache
        cachedLoadControl?.let { (key, control) ->
            if (key == cacheKey) {
                return control
            }
        }

        // Create new LoadControl
        val profile = playbackPreferences.playbackMode.toProfile(playbackPreferences)
        val bufferConfig = profile.bufferConfig
        // Prioritizing time means the buffer durations below decide when loading continues, ahead
        // of the byte-size target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                bufferConfig.minBufferMs,
                bufferConfig.maxBufferMs,
                bufferConfig.bufferForPlaybackMs,
                bufferConfig.bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Cache it
        cachedLoadControl = cacheKey to loadControl
        return loadControl
    }

    /**
     * Builds an ExoPlayer with ADAPTIVE configuration based on PlaybackPreferences
     * Uses the profile's buffer settings for the LoadControl
     * Uses cached DataSourceFactory and LoadControl to avoid recreation
     */
    fun buildPlayer(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences
    ): ExoPlayer {
        // Use cached DataSourceFactory
        val dataSourceFactory = createDataSourceFactory(userAgent, playbackPreferences)

        // Use cached LoadControl with profile-based buffer settings
        val loadControl = createLoadControl(playbackPreferences)

        // Configure adaptive track selection
        val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, adaptiveTrackSelectionFactory)

        // Configure renderers factory
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)

        // Decoder fallback tries another decoder when the preferred one fails to initialize.
        // WAKE_MODE_NETWORK holds wake and Wi-Fi locks while playing and needs the WAKE_LOCK
        // permission.
        return ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl)
            .setPlaybackLooper(playbackThread.looper)
            .build()
            .apply {
                // Keep the CPU and Wi-Fi awake during playback
                setWakeMode(C.WAKE_MODE_NETWORK)

                // Handle audio becoming noisy (unplugged headphones)
                setHandleAudioBecomingNoisy(true)

                // Add comprehensive error handling
                addListener(PlayerErrorListener(this))
            }
    }

    /**
     * Updates health state for the appropriate player (preview or fullscreen)
     */
    internal fun updateHealthState(player: ExoPlayer?, newState: PlaybackHealthState) {
        // Only a player bound to a slot has its health reported. A pooled or unbound player
        // matches neither branch, and nothing changes.
        when (player) {
            _previewPlayer -> _previewHealthState.value = newState
            _fullscreenPlayer -> _fullscreenHealthState.value = newState
        }
    }

    /**
     * Handle retry logic with exponential backoff
     * Schedules retry attempts based on RetryPolicy
     */
    internal fun handleRetry(
        player: ExoPlayer,
        currentState: RetryState,
        error: PlaybackException
    ) {
        val context = currentState.context
        // Without a context no retry is scheduled, and health stays as it was.
        if (context == null) {
            return
        }

        // Start network monitoring if not already started
        if (networkMonitor == null) {
            // The monitor lives in this object beyond any single screen, so it is given the
            // application context.
            val monitor = NetworkMonitor(context.applicationContext)
            networkMonitor = monitor
            monitor.startMonitoring()
        }

        // Retries run on Main, so every player call below happens on the main thread.
        retryScope.launch {
            retryPlayback(player, currentState, error)
        }
    }

    /**
     * Takes a player from the pool (or builds one), applies the media and prepares it
     */
    private fun preparePlayerWithMedia(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        playWhenReady: Boolean,
        configureMedia: (ExoPlayer) -> Unit
    ): ExoPlayer {
        // Media is configured before prepare(). play() is called only when playWhenReady is
        // requested, and the transfer that follows starts playback anyway.
        val player = acquirePlayer(context, userAgent, playbackPreferences)
        configureMedia(player)
        player.prepare()
        if (playWhenReady) {
            player.play()
        }
        return player
    }

    private fun createLiveStreamPlayer(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        playWhenReady: Boolean,
        stream: LiveStreamEntity? = null
    ): ExoPlayer {
        val profile = playbackPreferences.playbackMode.toProfile(playbackPreferences)

        val player = preparePlayerWithMedia(
            context, userAgent, playbackPreferences, streamUrl, playWhenReady,
            LiveStreamPlayerSetup(profile, streamUrl)
        )

        // Initialize automatic retry state from the start (before any errors)
        retryStates[player] = RetryState(
            streamUrl = streamUrl,
            userAgent = userAgent,
            playbackPreferences = playbackPreferences,
            stream = stream,
            isLiveStream = true,
            context = context
        )

        // Initialize network monitoring
        if (networkMonitor == null) {
            val monitor = NetworkMonitor(context.applicationContext)
            networkMonitor = monitor
            monitor.startMonitoring()
        }

        return player
    }

    private fun createOnDemandPlayer(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        playWhenReady: Boolean
    ): ExoPlayer {
        val player = preparePlayerWithMedia(
            context, userAgent, playbackPreferences, streamUrl, playWhenReady,
            OnDemandPlayerSetup(streamUrl, userAgent, playbackPreferences)
        )

        // Initialize automatic retry state from the start (before any errors)
        retryStates[player] = RetryState(
            streamUrl = streamUrl,
            userAgent = userAgent,
            playbackPreferences = playbackPreferences,
            stream = null,
            isLiveStream = false,
            context = context
        )

        // Initialize network monitoring
        if (networkMonitor == null) {
            val monitor = NetworkMonitor(context.applicationContext)
            networkMonitor = monitor
            monitor.startMonitoring()
        }

        return player
    }

    /**
     * Plays a stream in PREVIEW mode (dual-player architecture - zero flicker)
     */
    fun playPreviewStream(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        stream: LiveStreamEntity,
        playWhenReady: Boolean = true
    ): ExoPlayer {
        // STEP 1: Return existing preview player if available and streaming the same stream
        _previewPlayer?.let { existing ->
            val isSameStream = _currentStream?.streamId == stream.streamId
            if (isSameStream) return existing
        }

        // STEP 1b: Return existing fullscreen player if available and streaming the same stream
        _fullscreenPlayer?.let { existing ->
            val isSameStream = _currentStream?.streamId == stream.streamId
            if (isSameStream) {
                // Transfer fullscreen player to preview
                transferFullscreenToPreview()
                // This holds only if the transfer above ran, which needs currentMode to be
                // FULLSCREEN. Otherwise the preview slot may still be null.
                return _previewPlayer!!
            }
        }

        // STEP 2: If streaming a different stream, clean up old players
        if (_currentStream?.streamId != stream.streamId) {
            // If the ids match at this point, steps 1 and 1b have shown that neither slot holds a
            // player, so there is nothing to stop.
            stopAllPlayers()
        }

        // STEP 3: Create a new player for this preview stream
        val player = createLiveStreamPlayer(context, userAgent, playbackPreferences, streamUrl, playWhenReady, stream)

        // STEP 4: Transfer to preview player state
        transferToPreview(player, stream)

        return player
    }

    /**
     * Plays a stream in FULLSCREEN mode (dual-player architecture - zero flicker)
     */
    fun playFullscreenStream(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        stream: LiveStreamEntity,
        playWhenReady: Boolean = true
    ): ExoPlayer {
        // STEP 1: Return existing fullscreen player if available and streaming the same stream
        _fullscreenPlayer?.let { existing ->
            val isSameStream = _currentStream?.streamId == stream.streamId
            if (isSameStream) return existing
        }

        // STEP 1b: Return existing preview player if available and same stream
        _previewPlayer?.let { existing ->
            val isSameStream = _currentStream?.streamId == stream.streamId
            if (isSameStream) {
                // Transfer preview player to fullscreen
                transferPreviewToFullscreen()
                // This holds only if the transfer above ran, which needs currentMode to be
                // PREVIEW. Otherwise the fullscreen slot may still be null.
                return _fullscreenPlayer!!
            }
        }

        // STEP 2: If streaming a different stream, clean up old players
        if (_currentStream?.streamId != stream.streamId) {
            // If the ids match at this point, steps 1 and 1b have shown that neither slot holds a
            // player, so there is nothing to stop.
            stopAllPlayers()
        }

        // STEP 3: Create a new player for this fullscreen stream
        val player = createLiveStreamPlayer(context, userAgent, playbackPreferences, streamUrl, playWhenReady, stream)

        // STEP 4: Transfer to fullscreen player state
        transferToFullscreen(player, stream)

        return player
    }

    /**
     * Legacy API: plays a live stream (IPTV/EPG) by forwarding to playFullscreenStream()
     * DEPRECATED: Use playFullscreenStream() directly
     */
    @Deprecated("Use playFullscreenStream() directly", ReplaceWith("playFullscreenStream(context, userAgent, playbackPreferences, streamUrl, stream, playWhenReady)"))
    fun playStream(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        stream: LiveStreamEntity,
        playWhenReady: Boolean = true
    ): ExoPlayer {
        return playFullscreenStream(context, userAgent, playbackPreferences, streamUrl, stream, playWhenReady)
    }

    /**
     * Plays on-demand content (VOD) using the settings from the user's playback preferences
     * and binds the player to fullscreen mode.
     */
    fun playOnDemand(
        context: Context,
        userAgent: String,
        playbackPreferences: PlaybackPreferences,
        streamUrl: String,
        playWhenReady: Boolean = true
    ): ExoPlayer {
        val player = createOnDemandPlayer(context, userAgent, playbackPreferences, streamUrl, playWhenReady)
        // The player is bound to fullscreen with a null stream, and the preview slot is left as it
        // is.
        setPlayer(player, null)
        return player
    }

    /**
     * Transfers player from fullscreen to preview for instant zero-flicker transition
     * Logs how long the transfer took
     */
    fun transferFullscreenToPreview() {
        val transferStart = System.currentTimeMillis()
        Log.d("PlayerManager", "Starting player transfer from fullscreen to preview")

        if (_fullscreenPlayer != null && currentMode == PlayerMode.FULLSCREEN) {
            // Keep the same ExoPlayer instance and transfer to preview
            val playerToTransfer = _fullscreenPlayer!!
            // This needs a non-null current stream. A player bound through playOnDemand has a null
            // stream, so the !! throws for it.
            val streamToTransfer = _currentStream!!

            // Clean up EXISTING preview player if it's different
            _previewPlayer?.let { existingPreview ->
                if (existingPreview != playerToTransfer) {
                    existingPreview.playWhenReady = false
                    existingPreview.stop()
                    releasePlayerToPool(existingPreview)
                    Log.d("PlayerManager", "Cleaned up existing preview player (different instance)")
                }
                // The slot is cleared even when it held the same instance, so transferPlayer finds
                // no existing preview player and does not pool the one being moved.
                _previewPlayer = null
                _previewPlayerFlow.value = null
            }

            // Clear fullscreen state
            _fullscreenPlayer = null
            _fullscreenPlayerFlow.value = null

            // Transfer to preview
            transferToPreview(playerToTransfer, streamToTransfer)

            val transferTime = System.currentTimeMillis() - transferStart
            Log.d("PlayerManager", "Player transfer completed in ${transferTime}ms")
        } else {
            Log.w("PlayerManager", "Transfer attempted but no fullscreen player in fullscreen mode")
        }
    }

    /**
     * Transfers player from preview to fullscreen for instant zero-flicker transition
     * Logs how long the transfer took
     */
    fun transferPreviewToFullscreen() {
        val transferStart = System.currentTimeMillis()
        Log.d("PlayerManager", "Starting player transfer from preview to fullscreen")

        if (_previewPlayer != null && currentMode == PlayerMode.PREVIEW) {
            // Keep the same ExoPlayer instance and transfer to fullscreen
            val playerToTransfer = _previewPlayer!!
            // This needs a non-null current stream. A player bound through playOnDemand has a null
            // stream, so the !! throws for it.
            val streamToTransfer = _currentStream!!

            // Clean up EXISTING fullscreen player if it's different
            _fullscreenPlayer?.let { existingFullscreen ->
                if (existingFullscreen != playerToTransfer) {
                    existingFullscreen.playWhenReady = false
                    existingFullscreen.stop()
                    releasePlayerToPool(existingFullscreen)
                    Log.d("PlayerManager", "Cleaned up existing fullscreen player (different instance)")
                }
                // The slot is cleared even when it held the same instance, so transferPlayer finds
                // no existing fullscreen player and does not pool the one being moved.
                _fullscreenPlayer = null
                _fullscreenPlayerFlow.value = null
            }

            // Clear preview state
            _previewPlayer = null
            _previewPlayerFlow.value = null

            // Transfer to fullscreen
            transferToFullscreen(playerToTransfer, streamToTransfer)

            val transferTime = System.currentTimeMillis() - transferStart
            Log.d("PlayerManager", "Player transfer completed in ${transferTime}ms")
        } else {
            Log.w("PlayerManager", "Transfer attempted but no preview player in preview mode")
        }
    }

    /**
     * Clears all players from state
     */
    fun clearPlayers() {
        // This only drops references. The players are not stopped, pooled or released here, and
        // their retry and timing entries stay in the maps.
        _previewPlayer = null
        _fullscreenPlayer = null
        _currentStream = null
        _previewPlayerFlow.value = null
        _fullscreenPlayerFlow.value = null
        _currentStreamFlow.value = null
        currentMode = PlayerMode.NONE
    }

    /**
     * Clears a specific player from state
     */
    fun clearPlayer(mode: PlayerMode) {
        when (mode) {
            PlayerMode.PREVIEW -> {
                _previewPlayer = null
                _previewPlayerFlow.value = null
                if (currentMode == PlayerMode.PREVIEW) {
                    _currentStream = null
                    _currentStreamFlow.value = null
                    currentMode = PlayerMode.NONE
                }
            }
            PlayerMode.FULLSCREEN -> {
                _fullscreenPlayer = null
                _fullscreenPlayerFlow.value = null
                if (currentMode == PlayerMode.FULLSCREEN) {
                    _currentStream = null
                    _currentStreamFlow.value = null
                    currentMode = PlayerMode.NONE
                }
            }
            PlayerMode.NONE -> {
                clearPlayers()
            }
        }
    }

    /**
     * Legacy clearPlayer for backward compatibility
     */
    fun clearPlayer() {
        clearPlayers()
    }

    /**
     * PUBLIC RETRY API
     * Manual retry of a failed player
     *
     * Resets the retry counter and schedules a retry.
     * Does nothing if the player has no retry state or no error.
     *
     * Usage:
     *   PlayerManager.retryPlayback(exoPlayerInstance)
     */
    fun retryPlayback(player: ExoPlayer) {
        // Manual retry needs both retry state and a recorded error. playerError is non-null only
        // after a failure.
        val retryState = retryStates[player] ?: return
        val error = player.playerError ?: return

        // Reset retry state
        val freshState = retryState.copy(attemptCount = 0)
        retryStates[player] = freshState

        // Schedule a retry with reset counters
        handleRetry(player, freshState, error)
    }

    /**
     * Releases ALL player resources
     * Also drains the player pool
     */
    fun releasePlayers() {
        // Return any remaining players to pool
        _previewPlayer?.let { releasePlayerToPool(it) }
        _fullscreenPlayer?.let { releasePlayerToPool(it) }

        // Drain pool and release all players
        playerPool.forEach { player ->
            retryStates.remove(player)
            player.release()
        }
        playerPool.clear()

        retryStates.clear()
        stablePlaybackStartTime.clear()
        bufferingStartTime.clear()  // Clear health monitoring state

        // Stop network monitoring
        networkMonitor?.stopMonitoring()
        networkMonitor = null

        // Reset health states to Playing when all players disposed
        _previewHealthState.value = PlaybackHealthState.Playing
        _fullscreenHealthState.value = PlaybackHealthState.Playing

        _previewPlayer = null
        _fullscreenPlayer = null
        _currentStream = null
        _previewPlayerFlow.value = null
        _fullscreenPlayerFlow.value = null
        _currentStreamFlow.value = null
        currentMode = PlayerMode.NONE
    }

    /**
     * Legacy releasePlayer for backward compatibility
     */
    @Deprecated("Use releasePlayers() directly", ReplaceWith("releasePlayers()"))
    fun releasePlayer() {
        releasePlayers()
    }
}
data class ControllableRecovery(val onRetry: (() -> Unit)? = null)
