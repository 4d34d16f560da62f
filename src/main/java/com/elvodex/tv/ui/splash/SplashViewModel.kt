/*
 * Decides where the app goes after the splash screen. It runs auto-login alongside a minimum
 * display delay, checks for cached live data, starts startup data loading and realtime updates,
 * then picks a navigation target. Everything runs in one coroutine launched from init, and each
 * path emits one event on a shared flow and then returns.
 */
package com.elvodex.tv.ui.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * SplashViewModel handles auto-login and navigation decisions.
 */
class SplashViewModel(
    private val autoLoginUseCase: AutoLoginUseCase,
    private val lastPlayedChannelDataStore: LastPlayedChannelDataStore,
    private val playlistRepository: PlaylistRepository
) : ViewModel() {

    /**
     * With default settings there is no replay or buffer, so an event emitted while nothing
     * collects is dropped.
     */
    private val _navigationEvent = MutableSharedFlow<SplashNavigationEvent>()
    val navigationEvent: SharedFlow<SplashNavigationEvent> = _navigationEvent.asSharedFlow()

    init {
        startSplashFlow()
    }

    private fun startSplashFlow() {
        viewModelScope.launch {
            // Keep the splash visible for at least this long, running login in parallel
            val minSplashMs = 1200L
            val delayDeferred = async { delay(minSplashMs) }

            val loginDeferred = async {
                autoLoginUseCase()
            }

            // Awaiting both means the flow continues after whichever is longer: a 300 ms login
            // still waits until 1200 ms, while a 2000 ms login continues at 2000 ms.
            val loginResult = loginDeferred.await()
            delayDeferred.await()

            val result = loginResult.getOrNull()
            // A failed call, a null value and an unsuccessful result all lead to the login screen.
            if (loginResult.isFailure || result == null || !result.success) {
                _navigationEvent.emit(SplashNavigationEvent.NavigateToLogin)
                return@launch
            }

            // Both counts must be positive, so an empty cache sends the user to login even after a
            // successful auto-login.
            val hasCachedPlayableData =
                playlistRepository.getLiveCategoriesCount() > 0 &&
                    playlistRepository.getLiveStreamsCount() > 0
            if (!hasCachedPlayableData) {
                _navigationEvent.emit(SplashNavigationEvent.NavigateToLogin)
                return@launch
            }

            // Startup refresh runs before realtime starts and before the last-played lookup, using
            // the refresh flags from the login result.
            autoLoginUseCase.populateDataForStartup(
                needsPlaylistRefresh = result.needsPlaylistRefresh,
                needsEpgRefresh = result.needsEpgRefresh
            )
            playlistRepository.startRealtimeForCurrentUserAsync()

            val lastChannelId = lastPlayedChannelDataStore.getLastPlayedChannelId()
            if (lastChannelId == null) {
                _navigationEvent.emit(SplashNavigationEvent.NavigateToHome())
                return@launch
            }

            // If the saved id no longer matches a stream, the user goes to Home, and the id is
            // still passed along.
            val stream = playlistRepository.getStreamById(lastChannelId)
            if (stream != null) {
                _navigationEvent.emit(SplashNavigationEvent.NavigateToPlayer(lastChannelId))
            } else {
                _navigationEvent.emit(SplashNavigationEvent.NavigateToHome(lastChannelId))
            }
        }
    }
}
