package com.elvodex.tv.ui.navigation

import androidx.navigation.NavOptionsBuilder

/**
 * Pops the back stack up to and including the splash destination.
 */
internal object PopUpToSplash : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptionsBuilder: NavOptionsBuilder) {
        // Also removes Splash itself, so Back cannot return to it.
        navOptionsBuilder.popUpTo(Screen.Splash.route) { inclusive = true }
    }
}
