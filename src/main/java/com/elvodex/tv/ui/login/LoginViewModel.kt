/*
 * Drives the login screen: text edits update one LoginUiState held in a StateFlow, and
 * onLoginClicked authenticates, then either runs a blocking first-login playlist bootstrap or
 * populates startup data for an existing library before flagging navigation home. At most one
 * attempt coroutine and one count-observer coroutine are tracked at a time, in bootstrapJob and
 * channelCountObservationJob, and each new attempt cancels the previous ones first. During a
 * first-login bootstrap the observer mirrors database counts into the state and can mark the login
 * complete by itself once groups and channels exist. Meanwhile the bootstrap fetches, verifies the
 * stored data and starts realtime updates. A retry reruns only the bootstrap, without logging in
 * again.
 */
package com.elvodex.tv.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.domain.usecase.LoginUseCase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ViewModel for the Login screen. Handles authentication and the first-login playlist bootstrap.
 */
class LoginViewModel(
    private val loginUseCase: LoginUseCase,
    private val autoLoginUseCase: AutoLoginUseCase,
    private val authRepository: AuthRepository,
    private val playlistRepository: PlaylistRepository,
    private val epgRepository: EpgRepository
) : ViewModel() {

    /**
     * Every update reads the current value, copies it and writes the whole state back, so the last
     * writer decides every field it copies.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Set only by startObservingChannelCount and cleared by stopObservingChannelCount; null means
     * no observer is tracked.
     */
    private var channelCountObservationJob: Job? = null
    /**
     * The coroutine of the current login or retry attempt; a new attempt replaces it after
     * cancelling it, and never waits for it.
     */
    private var bootstrapJob: Job? = null

    init {
        // Load saved device name if available
        viewModelScope.launch {
            // Only the first emitted value is read; if the flow completes empty or emits null, the
            // state keeps its default device name.
            authRepository.getDeviceName().firstOrNull()?.let { savedName ->
                _uiState.value = _uiState.value.copy(deviceName = savedName)
            }
        }
    }

    /**
     * These setters change one field and leave loading and bootstrap flags alone; the login
     * coroutine reads username, password and device name from the state when it starts.
     */
    fun onUsernameChanged(username: String) {
        _uiState.value = _uiState.value.copy(username = username)
    }

    fun onPasswordChanged(password: String) {
        _uiState.value = _uiState.value.copy(password = password)
    }

    fun onDeviceNameChanged(deviceName: String) {
        _uiState.value = _uiState.value.copy(deviceName = deviceName)
    }

    fun onNextButtonClicked() {
        // No-op: Next is gated by bootstrap completion in onLoginClicked.
    }

    /**
     * Ignored while isLoading is true, so a second tap cannot cancel a running attempt. Otherwise
     * every progress and bootstrap field is reset before launching, so no counts or errors from an
     * earlier attempt remain visible.
     */
    fun onLoginClicked() {
        if (_uiState.value.isLoading) return

        // Ensure we don't have a waiting observer from an earlier attempt.
        stopObservingChannelCount()

        // Cancel any running bootstrap.
        bootstrapJob?.cancel()

        _uiState.value = _uiState.value.copy(
            isLoading = true,
            error = null,
            loadingPhase = LoadingPhase.Authenticating,
            channelsLoaded = 0,
            groupsLoaded = 0,
            showNextButton = false,

            bootstrapStep = BootstrapStep.Authenticating,
            isSyncing = false,
            bootstrapDatabaseReady = false,
            bootstrapRealtimeStarted = false,
            bootstrapIsFirstLogin = false,
            bootstrapError = null,
            selectedGroupId = null,
            selectedChannelId = null,
            isBootstrapped = false
        )

        bootstrapJob = viewModelScope.launch {
            // A null, empty or whitespace-only name is passed as null, so the use case gets either
            // a real name or none.
            val deviceName = _uiState.value.deviceName.takeIf { !it.isNullOrBlank() }

            val loginResult = loginUseCase(
                username = _uiState.value.username,
                password = _uiState.value.password,
                deviceName = deviceName
            )

            // On failure the coroutine ends here, before any repository access; bootstrapStep
            // stays Authenticating, and the message falls back to "Login failed" when the
            // exception has none.
            loginResult.onFailure { error ->
                stopObservingChannelCount()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.message ?: "Login failed",
                    loadingPhase = LoadingPhase.Idle
                )
                return@launch
            }

            // Determine first-login bootstrap mode.
            _uiState.value = _uiState.value.copy(isSyncing = true)
            // isSyncing is set true here and is not reset anywhere in this class; the pause is 100
            // ms before the count queries run.
            delay(100)

            // Determine if this is a first-time login (no channels in DB)
            val hasAnyPlayableMedia =
                playlistRepository.getLiveCategoriesCount() > 0 &&
                    playlistRepository.getLiveStreamsCount() > 0
            // A category and a stream must both exist for a returning user: for example, 5
            // categories and 0 streams give isFirstLogin = true and a full bootstrap.
            val isFirstLogin = !hasAnyPlayableMedia

            _uiState.value = _uiState.value.copy(
                bootstrapIsFirstLogin = isFirstLogin,
                loadingPhase = if (isFirstLogin) LoadingPhase.LoadingPlaylist else LoadingPhase.Complete
            )

            // Returning users skip the blocking bootstrap; the Ready state is written right after
            // populateDataForStartup returns and the realtime start is requested.
            if (isFirstLogin) {
                runFirstLoginBootstrap()
            } else {
                // Populate startup data, then complete login and start Realtime asynchronously.
                autoLoginUseCase.populateDataForStartup(
                    needsPlaylistRefresh = true,
                    needsEpgRefresh = true
                )

                playlistRepository.startRealtimeForCurrentUserAsync()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isBootstrapped = true,
                    shouldAutoNavigateHome = true,
                    showNextButton = true,
                    bootstrapStep = BootstrapStep.Ready,
                    bootstrapDatabaseReady = true,
                    bootstrapRealtimeStarted = true
                )
            }
        }
    }

    /**
     * Runs only when no attempt is loading and the last login was a first login; it reruns the
     * bootstrap without authenticating again.
     */
    fun onRetryBootstrapClicked() {
        if (_uiState.value.isLoading) return
        if (!_uiState.value.bootstrapIsFirstLogin) return

        // The old attempt is cancelled before its observer is stopped, so the old finally block
        // sees an inactive context and cannot stop the observer the new attempt starts.
        bootstrapJob?.cancel()
        stopObservingChannelCount()

        bootstrapJob = viewModelScope.launch {
            runFirstLoginBootstrap()
        }
    }

    /**
     * Blocks navigation until Playlist is completely synchronized.
     * Specifically handles first-login where local DB is empty.
     */
    private suspend fun runFirstLoginBootstrap() {
        // isLoading goes back to true, so login and retry taps are ignored until this attempt
        // records success or an error.
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            error = null,
            loadingPhase = LoadingPhase.LoadingPlaylist,
            showNextButton = false,
            bootstrapStep = BootstrapStep.FetchingLiveGroups,
            bootstrapDatabaseReady = false,
            bootstrapRealtimeStarted = false,
            bootstrapError = null
        )

        // The observer starts before fetching, so counts can appear while the refreshes write to
        // the database.
        startObservingChannelCount()

        try {
            // Groups are fetched before channels; a failed Result is rethrown, so the shared catch
            // below turns it into BootstrapStep.Error with its message.
            val catRes = playlistRepository.refreshLiveCategories()
            if (catRes.isFailure) {
                throw catRes.exceptionOrNull() ?: Exception("Failed to load live groups")
            }

            _uiState.value = _uiState.value.copy(bootstrapStep = BootstrapStep.FetchingLiveChannels)

            val streamsRes = playlistRepository.refreshLiveStreams()
            if (streamsRes.isFailure) {
                throw streamsRes.exceptionOrNull() ?: Exception("Failed to load live channels")
            }

            // Check that the stored groups and channels can be read back from the database.
            _uiState.value = _uiState.value.copy(bootstrapStep = BootstrapStep.WarmingCaches)

            // Both reads together must finish within 15 seconds; on timeout withTimeoutOrNull
            // returns null, which becomes false and fails the check below.
            val dbReady = withTimeoutOrNull(15_000L) {
                // Waits for the first non-empty category list and takes its first category's id; a
                // flow that completes without one yields null.
                val firstCategoryId = playlistRepository.getLiveCategories().filter { it.isNotEmpty() }.firstOrNull()
                    ?.firstOrNull()?.categoryId

                if (firstCategoryId == null) {
                    // No categories visible yet
                    false
                } else {
                    // Waits for the first non-empty stream list of that category; orEmpty turns a
                    // flow that completes without one into an empty list, which counts as not
                    // ready.
                    val streams = playlistRepository.getLiveStreamsByCategory(firstCategoryId)
                        .firstOrNull { it.isNotEmpty() }
                        .orEmpty()
                    streams.isNotEmpty()
                }
            } ?: false

            val categoriesCount = playlistRepository.getLiveCategoriesCount()
            val streamsCount = playlistRepository.getLiveStreamsCount()

            // All three checks must pass: for example, dbReady true with streamsCount 0 still
            // throws, and the message becomes bootstrapError.
            if (!dbReady || categoriesCount <= 0 || streamsCount <= 0) {
                throw Exception("Playlist not ready yet. Please retry.")
            }

            playlistRepository.startRealtimeForCurrentUserAsync()

            // The counts from the final queries overwrite whatever the observer wrote last.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                loadingPhase = LoadingPhase.Complete,
                channelsLoaded = streamsCount,
                groupsLoaded = categoriesCount,
                showNextButton = true,
                shouldAutoNavigateHome = true,
                bootstrapStep = BootstrapStep.Ready,
                bootstrapDatabaseReady = true,
                bootstrapRealtimeStarted = true
            )

        } catch (e: CancellationException) {
            // A cancelled attempt leaves the state to the attempt that replaced it.
            throw e
        } catch (e: Exception) {
            // loadingPhase stays LoadingPlaylist and bootstrapIsFirstLogin stays true, which lets
            // onRetryBootstrapClicked proceed now that isLoading is false.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                loadingPhase = LoadingPhase.LoadingPlaylist,
                bootstrapStep = BootstrapStep.Error,
                bootstrapError = e.message ?: "Setup failed"
            )
        } finally {
            // Runs on success and failure, so no observer outlives this bootstrap attempt. Whoever
            // cancels an attempt has stopped its observer already, and the running one may belong
            // to the next attempt.
            if (currentCoroutineContext().isActive) stopObservingChannelCount()
        }
    }

    /**
     * Any earlier observer is cancelled first, so only one is tracked. combine emits once both
     * count flows have emitted, then again each time either one changes.
     */
    private fun startObservingChannelCount() {
        channelCountObservationJob?.cancel()
        channelCountObservationJob = viewModelScope.launch {
            combine(
                playlistRepository.observeLiveCategoriesCount(),
                playlistRepository.observeLiveStreamsCount()
            ) { categoriesCount, streamsCount -> categoriesCount to streamsCount }
                .collect { (categoriesCount, streamsCount) ->
                    val currentState = _uiState.value
                    val newState = currentState.copy(
                        channelsLoaded = streamsCount,
                        groupsLoaded = categoriesCount
                    )

                    // The observer completes the login only during the LoadingPlaylist phase; once
                    // the phase is Complete, later emissions just update the counts through the
                    // else branch.
                    val shouldShowNext = categoriesCount > 0 &&
                        streamsCount > 0 &&
                        currentState.loadingPhase == LoadingPhase.LoadingPlaylist

                    // When Next is already shown and the counts qualify, neither branch runs and
                    // the emission is dropped.
                    if (shouldShowNext && !currentState.showNextButton) {
                        // Wait briefly, then confirm the counts before completing.
                        delay(300)
                        // The counts are read again after the pause instead of trusting the
                        // emitted pair; if either is now zero, nothing is written and a later
                        // emission decides.
                        val finalCategories = playlistRepository.getLiveCategoriesCount()
                        val finalStreams = playlistRepository.getLiveStreamsCount()
                        if (finalCategories > 0 && finalStreams > 0) {
                            // This can mark the login complete and request navigation before
                            // runFirstLoginBootstrap has finished its own checks and realtime
                            // start.
                            _uiState.value = newState.copy(
                                isLoading = false,
                                loadingPhase = LoadingPhase.Complete,
                                showNextButton = true,
                                shouldAutoNavigateHome = true,
                                channelsLoaded = finalStreams,
                                groupsLoaded = finalCategories
                            )
                            // The observer cancels its own job; the cancellation takes effect at
                            // its next suspension point, so no later emission is handled.
                            stopObservingChannelCount()
                        }
                    } else if (!shouldShowNext) {
                        _uiState.value = newState
                    }
                }
        }
    }

    /**
     * Calling this again with no observer skips the cancel, and the field stays null.
     */
    private fun stopObservingChannelCount() {
        channelCountObservationJob?.cancel()
        channelCountObservationJob = null
    }

    /**
     * Both tracked jobs are cancelled; the bootstrap's finally block then sees an inactive
     * context, so the observer is stopped by the explicit call here.
     */
    override fun onCleared() {
        super.onCleared()
        bootstrapJob?.cancel()
        stopObservingChannelCount()
    }
}
