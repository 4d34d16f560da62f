/*
 * Applies a chosen overlay duration, in seconds, through the view model. It then closes the
 * expanded menu by setting both shared indexes back to -1.
 */
package com.elvodex.tv.ui.settings

import androidx.compose.runtime.MutableState

class SettingsScreenOverlayDurationAction(
    private val viewModel: SettingsViewModel,
    private val expandedItemIndex: MutableState<Int>,
    private val highlightedSubOptionIndex: MutableState<Int>
) : (Int) -> Unit {
    override operator fun invoke(seconds: Int) {
        viewModel.onOverlayDurationChanged(seconds)
        // Close menu after selection
        expandedItemIndex.value = -1
        highlightedSubOptionIndex.value = -1
    }
}
