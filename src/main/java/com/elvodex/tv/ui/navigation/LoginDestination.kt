/*
 * Renders the login screen as a navigation destination and, once login succeeds, navigates to Home
 * with the Login entry popped. loginContent builds an instance around the NavHostController and
 * invokes it with the current animation scope and back stack entry.
 */
package com.elvodex.tv.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elvodex.tv.ui.login.LoginScreen

internal class LoginDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onLoginSuccess is the only callback wired here.
        LoginScreen(
            onLoginSuccess = {
                navController.navigate(Screen.Home.route) {
                    // Removes Login from the back stack, so Back from Home does not return to the
                    // login screen.
                    popUpTo(Screen.Login.route, PopUpToInclusive)
                }
            },
        )
    }
}
