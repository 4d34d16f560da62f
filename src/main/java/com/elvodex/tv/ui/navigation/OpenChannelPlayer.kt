/*
 * A click callback for live channels. It stores the chosen stream in the current entry's
 * savedStateHandle under selectedStream and then navigates to the player route built from that
 * stream. PlayerDestination reads the key from the Home entry, so the hand-off is found only when
 * the current entry is Home.
 */
package com.elvodex.tv.ui.navigation

import androidx.navigation.NavHostController
import com.elvodex.tv.data.model.LiveStreamEntity

internal class OpenChannelPlayer(
    private val navController: NavHostController,
) : Function1<LiveStreamEntity, Unit> {
    /**
     * Stored before navigating so it lands on the entry being left, where the player looks it up.
     */
    override fun invoke(stream: LiveStreamEntity) {
        // Hand off the selected stream via savedStateHandle
        navController.currentBackStackEntry?.savedStateHandle?.set("selectedStream", stream)
        navController.navigate(Screen.Player.createRoute(stream))
    }
}
