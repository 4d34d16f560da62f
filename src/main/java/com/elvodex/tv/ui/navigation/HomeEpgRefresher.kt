/*
 * Asks Home's view model for EPG for every channel in its current uiState, passing their stream
 * ids in list order; an empty channel list gives an empty request.
 */
package com.elvodex.tv.ui.navigation

import com.elvodex.tv.ui.home.HomeViewModel

/**
 * Brings Home's shared ViewModel up to date when the player hands back to it: the guide asks again
 * for the programmes of the channels it lists, since time has passed in fullscreen.
 */
internal object HomeEpgRefresher {
    fun refreshData(homeVM: HomeViewModel) {
        homeVM.requestEpgForVisibleChannels(homeVM.uiState.value.channels.map { it.streamId })
    }
}
