/*
 * A click callback that opens series detail for the given id by pushing its route onto the back
 * stack.
 */
package com.elvodex.tv.ui.navigation

import androidx.navigation.NavHostController

internal class OpenSeriesDetail(
    private val navController: NavHostController,
) : Function1<String, Unit> {
    override fun invoke(seriesId: String) {
        // Pushes series detail onto the back stack, passing the id in the route.
        navController.navigate(Screen.SeriesDetail.createRoute(seriesId))
    }
}
