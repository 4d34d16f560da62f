/*
 * A click callback that opens the VOD player for the given id by pushing its route onto the back
 * stack.
 */
package com.elvodex.tv.ui.navigation

import androidx.navigation.NavHostController

internal class OpenVodPlayer(
    private val navController: NavHostController,
) : Function1<String, Unit> {
    override fun invoke(vodId: String) {
        // Pushes the VOD player onto the back stack, passing the id in the route.
        navController.navigate(Screen.VodPlayer.createRoute(vodId))
    }
}
