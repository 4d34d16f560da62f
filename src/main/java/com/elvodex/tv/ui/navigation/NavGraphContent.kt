/*
 * Supplies the composable content for each route of the nav graph. Splash listens for one-off
 * navigation events and writes resumeChannelId, the same MutableState that Home and the player
 * later read and update. Home watches the settings logout flag and goes back to Login. The detail
 * and player destinations read their ids from the route arguments and compose nothing when an id
 * is missing. Login and the live player are built from their destination classes. resumeLastPlayed
 * persists the playing channel for the next start.
 */
package com.elvodex.tv.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.ui.home.HomeScreen
import com.elvodex.tv.ui.series.SeriesDetailScreen
import com.elvodex.tv.ui.series.SeriesPlayerScreen
import com.elvodex.tv.ui.settings.SettingsViewModel
import com.elvodex.tv.ui.splash.SplashNavigationEvent
import com.elvodex.tv.ui.splash.SplashScreen
import com.elvodex.tv.ui.splash.SplashViewModel
import com.elvodex.tv.ui.vod.VodPlayerScreen
import kotlinx.coroutines.CoroutineScope
import org.koin.androidx.compose.koinViewModel

// The destinations of NavGraph. Inside a destination the NavHost provides its back stack entry as
// the ViewModelStoreOwner, which is how these read their route arguments.

@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * Shows the splash UI and, at the same time, turns each SplashNavigationEvent into a navigation
 * call. Every branch navigates with PopUpToSplash.
 */
@Composable
internal fun splashContent(
    splashViewModel: SplashViewModel,
    navController: NavHostController,
    resumeChannelId: MutableState<String?>,
) {
    SplashScreen(viewModel = splashViewModel)
    // Keyed on the view model, so collection starts once per instance and is not restarted on
    // recomposition.
    LaunchedEffect(splashViewModel) {
        splashViewModel.navigationEvent.collect { event ->
            when (event) {
                SplashNavigationEvent.NavigateToLogin -> navController.navigate(Screen.Login.route, PopUpToSplash)
                is SplashNavigationEvent.NavigateToHome -> {
                    // Set before navigating, so the value is already in place when Home first
                    // composes.
                    resumeChannelId.value = event.resumeChannelId
                    navController.navigate(Screen.Home.route, PopUpToSplash)
                }
                is SplashNavigationEvent.NavigateToPlayer -> {
                    // Home goes under the player, so Back from the player lands on Home.
                    resumeChannelId.value = event.channelId
                    navController.navigate(Screen.Home.route, PopUpToSplash)
                    navController.navigate(Screen.Player.createRoute(event.channelId))
                }
            }
        }
    }
}

/**
 * Builds a new LoginDestination around navController on each call and invokes it with this scope
 * and the current entry.
 */
@Composable
internal fun AnimatedVisibilityScope.loginContent(navController: NavHostController) =
    LoginDestination(navController)(this, currentEntry())

/**
 * Hosts HomeScreen and wires its selection callbacks to navigation. It also watches the logout
 * flag from the SettingsViewModel scoped to this entry.
 */
@Composable
internal fun homeContent(resumeChannelId: MutableState<String?>, navController: NavHostController) {
    // Settings is a tab of Home and shares this entry's SettingsViewModel; after a logout the
    // app returns to Login.
    val settingsViewModel: SettingsViewModel = koinViewModel()
    val loggedOut by settingsViewModel.loggedOut.collectAsState()
    // Keyed on the flag, so it runs only when the value changes, and a false value does nothing.
    LaunchedEffect(loggedOut) {
        if (loggedOut) {
            // Popping Home inclusively leaves no Home entry under Login, so Back cannot return to
            // the signed-in screens.
            navController.navigate(Screen.Login.route) { popUpTo(Screen.Home.route, PopUpToInclusive) }
        }
    }
    // Each recomposition creates new Open* callback objects around the same navController.
    HomeScreen(
        resumeChannelId = resumeChannelId,
        onChannelSelected = OpenChannelPlayer(navController),
        onSeriesSelected = OpenSeriesDetail(navController),
        onVodSelected = OpenVodPlayer(navController),
    )
}

@Composable
internal fun seriesDetailContent(navController: NavHostController) {
    // Without a seriesId argument the destination composes nothing.
    val seriesId = currentEntry().arguments?.getString("seriesId") ?: return
    SeriesDetailScreen(
        seriesId = seriesId,
        onBack = { navController.popBackStack() },
        onEpisodeSelected = { episode ->
            navController.navigate(Screen.SeriesPlayer.createRoute(seriesId, episode.episodeId))
        },
    )
}

@Composable
internal fun seriesPlayerContent(navController: NavHostController) {
    // Both ids must be present; if either is missing, nothing is composed.
    val arguments = currentEntry().arguments
    val seriesId = arguments?.getString("seriesId") ?: return
    val episodeId = arguments.getString("episodeId") ?: return
    SeriesPlayerScreen(seriesId = seriesId, episodeId = episodeId, onBack = { navController.popBackStack() })
}

@Composable
internal fun vodPlayerContent(navController: NavHostController) {
    // Without a vodId argument the destination composes nothing.
    val vodId = currentEntry().arguments?.getString("vodId") ?: return
    VodPlayerScreen(vodId = vodId, onBack = { navController.popBackStack() })
}

/**
 * Builds a PlayerDestination with the shared scope and resume state, then invokes it with this
 * scope and the current entry.
 */
@Composable
internal fun AnimatedVisibilityScope.playerContent(
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    resumeChannelId: MutableState<String?>,
) = PlayerDestination(navController, coroutineScope, resumeChannelId)(this, currentEntry())

/**
 * Remembers the channel now playing, so the next start resumes it (SplashViewModel reads it back).
 */
internal suspend fun resumeLastPlayed(lastPlayedChannelDataStore: LastPlayedChannelDataStore, stream: LiveStreamEntity) =
    lastPlayedChannelDataStore.saveLastPlayedChannelId(stream.streamId)
