/*
 * Defines the app's navigation destinations as a closed set, each holding a route pattern. Screens
 * that take parameters add createRoute helpers that fill the placeholders with concrete ids.
 */
package com.elvodex.tv.ui.navigation

import com.elvodex.tv.data.model.LiveStreamEntity

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Login : Screen("login")
    object Home : Screen("home")
    object SeriesDetail : Screen("seriesDetail/{seriesId}") {
        fun createRoute(seriesId: String) = "seriesDetail/$seriesId"
    }
    object Player : Screen("player/{streamId}") {
        fun createRoute(streamId: String) = "player/$streamId"
        /**
         * Builds the same route as the string overload, taking the id from the entity's streamId.
         */
        fun createRoute(stream: LiveStreamEntity) = "player/${stream.streamId}"
    }
    object VodPlayer : Screen("vodPlayer/{vodId}") {
        fun createRoute(vodId: String) = "vodPlayer/$vodId"
    }
    object SeriesPlayer : Screen("seriesPlayer/{seriesId}/{episodeId}") {
        fun createRoute(seriesId: String, episodeId: String) = "seriesPlayer/$seriesId/$episodeId"
    }
}
