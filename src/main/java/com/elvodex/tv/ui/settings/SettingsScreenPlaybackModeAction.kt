/*
 * Handles a chosen playback mode: it logs the mode's label and key and hands the mode to the view
 * model. It then collapses the open menu by resetting both shared indexes to -1, the closed state
 * the key handler also uses.
 */
package com.elvodex.tv.ui.settings

import androidx.compose.runtime.MutableState

import com.elvodex.tv.data.datastore.PlaybackMode

class SettingsScreenPlaybackModeAction(
    private val viewModel: SettingsViewModel,
    private val expandedItemIndex: MutableState<Int>,
    private val highlightedSubOptionIndex: MutableState<Int>
) : (PlaybackMode) -> Unit {
    override operator fun invoke(mode: PlaybackMode) {
        android.util.Log.d("SettingsScreen", "SettingsScreen: PlaybackMode clicked - mode: ${mode.label} (${mode.key})")
        viewModel.onPlaybackModeChanged(mode)
        android.util.Log.d("SettingsScreen", "SettingsScreen: Called viewModel.onPlaybackModeChanged, closing menu")
        // Close menu after selection
        expandedItemIndex.value = -1
        highlightedSubOptionIndex.value = -1
    }
}
