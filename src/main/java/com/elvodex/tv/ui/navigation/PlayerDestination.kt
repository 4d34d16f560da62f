/*
 * Renders the live player for the streamId route argument. The stream comes from the
 * selectedStream hand-off on Home's savedStateHandle when present, and otherwise from
 * PlaylistRepository by id. Once the stream is known, it is saved as last played and shown in
 * PlayerScreen. Leaving for the small player moves playback into Home's preview, records
 * resumeChannelId, returns to Home and asks Home's shared view model to refresh its EPG.
 */
package com.elvodex.tv.ui.navigation

import android.util.Log
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.home.HomeViewModel
import com.elvodex.tv.ui.player.PlayerManager
import com.elvodex.tv.ui.player.PlayerScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

internal class PlayerDestination(
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val resumeChannelId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Without a streamId argument nothing is rendered and the composable returns early.
        val streamId = backStackEntry.arguments?.getString("streamId") ?: return
        val playlistRepository: PlaylistRepository = koinInject()
        val lastPlayedChannelDataStore: LastPlayedChannelDataStore = koinInject()

        // Reuse the HomeViewModel instance from the cached homeEntry
        val homeEntry = remember { runCatching { navController.getBackStackEntry(Screen.Home.route) }.getOrNull() }
        // Stream handed off by the home screen; null when Home is not on the back stack or nothing
        // was stored.
        val handedOffStream = remember(homeEntry) { homeEntry?.savedStateHandle?.get<LiveStreamEntity>("selectedStream") }
        // Scoped to the Home entry so this screen shares Home's ViewModel rather than creating its
        // own.
        val homeVM: HomeViewModel? = if (homeEntry != null) koinViewModel<HomeViewModel>(viewModelStoreOwner = homeEntry) else null

        // Uses the handed-off stream when present and loads it by id only when none was passed.
        val stream by produceState(initialValue = handedOffStream) {
            // value starts as the hand-off, so the repository lookup runs only when nothing was
            // handed off. If the lookup yields null, stream stays null and the screen stays blank.
            if (value == null) { value = playlistRepository.getStreamById(streamId) }
        }

        // While the stream is still loading, this composable draws nothing.
        if (stream != null) {
            // Local copy of the delegated state so the non-null smart cast holds.
            val s = stream ?: return
            // Keyed on the stream id, so it restarts only when a different stream is shown, not on
            // recomposition.
            LaunchedEffect(s.streamId) { resumeLastPlayed(lastPlayedChannelDataStore, s) }
            // currentStream is the channel being watched after any surfing, so Home resumes that
            // channel and not necessarily s. The EPG refresh is launched on the scope passed to
            // the constructor. When Home is not on the back stack, homeVM is null and no refresh
            // happens.
            PlayerScreen(
                stream = s,
                onSmallPlayer = { currentStream ->
                    // Transfer the player to preview mode before navigating to home.
                    PlayerManager.transferFullscreenToPreview()
                    // Store channel for preview
                    Log.d("NavGraph", "Player transferred to preview mode before navigation")
                    resumeChannelId.value = currentStream?.streamId
                    Log.d("NavGraph", "Stored resumeChannelId=${currentStream?.streamId}")
                    // Pop back to home
                    val popped = navController.popBackStack(Screen.Home.route, false, false)
                    if (!popped) {
                        // Home was not on the back stack, so it is navigated to as a single top
                        // destination, restoring saved state.
                        navController.navigate(Screen.Home.route) {
                            // Brings back Home's saved state, if it had been saved earlier,
                            // instead of starting Home fresh.
                            restoreState = true
                            this.launchSingleTop = true
                        }
                    }
                    // Refresh the shared VM
                    coroutineScope.launch { if (homeVM != null) HomeEpgRefresher.refreshData(homeVM) }
                },
            )
        }
    }
}
