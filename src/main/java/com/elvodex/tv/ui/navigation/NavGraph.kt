/*
 * Builds the app's animated navigation host, which starts at Splash and registers seven routes.
 * Each route hands rendering to a separate content function along with the shared
 * NavHostController. Objects created once at this level (the splash ViewModel, the saveable
 * resume-channel holder and a coroutine scope) are passed into the destinations that use them, so
 * they outlive any single back stack entry. Four routes declare string arguments and three take
 * none.
 */
package com.elvodex.tv.ui.navigation

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.elvodex.tv.ui.splash.SplashViewModel
import org.koin.androidx.compose.koinViewModel

// Root NavHost. Wires up every route destination and holds the state shared
// between screens (which channel Player should resume).
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun NavGraph(
    navController: NavHostController = rememberAnimatedNavController(),
) {
    // Resolved at NavGraph scope so the splash ViewModel isn't tied to the
    // Splash back stack entry.
    val splashViewModel: SplashViewModel = koinViewModel()

    // Channel the player should resume, shared across destinations and kept
    // in saved state.
    val resumeChannelId = rememberSaveable { mutableStateOf<String?>(null) }

    // Scope tied to the NavGraph composition rather than to one destination. Only the Player route
    // receives it, so work launched there is not cancelled when Player leaves the back stack, only
    // when NavGraph leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Forward navigation slides and fades; popping back fades the old screen out
    // while the new one appears at once.
    val slideDuration = 80
    // With slideDuration at 80, the forward fades run for 80 - 50 = 30 ms, matching this pop fade,
    // while the slides take the full 80 ms.
    val popFadeDuration = 30
    // Forward slides move a third of the width. On a 1920 px wide container, the entering screen
    // starts 640 px to the right and the leaving one ends 640 px to the left.
    AnimatedNavHost(
        navController = navController,
        startDestination = Screen.Splash.route,
        enterTransition = {
            slideInHorizontally(
                animationSpec = tween(slideDuration),
                initialOffsetX = { it / 3 },
            ) + fadeIn(animationSpec = tween(slideDuration - 50))
        },
        exitTransition = {
            slideOutHorizontally(
                animationSpec = tween(slideDuration),
                targetOffsetX = { -it / 3 },
            ) + fadeOut(animationSpec = tween(slideDuration - 50))
        },
        popEnterTransition = {
            fadeIn(animationSpec = snap())
        },
        popExitTransition = {
            fadeOut(animationSpec = tween(popFadeDuration))
        },
    ) {
        // Splash, Home and Player get the same resumeChannelId MutableState, so a value set by one
        // is read by the others.
        composable(Screen.Splash.route) {
            splashContent(splashViewModel, navController, resumeChannelId)
        }

        composable(Screen.Login.route) {
            loginContent(navController)
        }

        composable(Screen.Home.route) {
            homeContent(resumeChannelId, navController)
        }

        // Navigation parses seriesId from the path only if Screen.SeriesDetail.route contains a
        // matching {seriesId} placeholder, and the same holds for the other argument routes below.
        composable(
            route = Screen.SeriesDetail.route,
            arguments = listOf(navArgument("seriesId") { type = NavType.StringType }),
        ) {
            seriesDetailContent(navController)
        }

        composable(
            route = Screen.SeriesPlayer.route,
            arguments = listOf(
                navArgument("seriesId") { type = NavType.StringType },
                navArgument("episodeId") { type = NavType.StringType },
            ),
        ) {
            seriesPlayerContent(navController)
        }

        composable(
            route = Screen.VodPlayer.route,
            arguments = listOf(navArgument("vodId") { type = NavType.StringType }),
        ) {
            vodPlayerContent(navController)
        }

        composable(
            route = Screen.Player.route,
            arguments = listOf(navArgument("streamId") { type = NavType.StringType }),
        ) {
            playerContent(navController, coroutineScope, resumeChannelId)
        }
    }
}
