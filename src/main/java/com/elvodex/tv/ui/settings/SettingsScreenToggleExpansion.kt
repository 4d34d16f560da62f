/*
 * Toggles expansion of the item at a fixed index. If that item is already open, both shared
 * indexes reset to -1. Otherwise it opens with sub-option 0 highlighted, replacing any other open
 * item.
 */
package com.elvodex.tv.ui.settings

import androidx.compose.runtime.MutableState

class SettingsScreenToggleExpansion(
    private val index: Int,
    private val expandedItemIndex: MutableState<Int>,
    private val highlightedSubOptionIndex: MutableState<Int>
) : () -> Unit {
    override operator fun invoke() {
        if (expandedItemIndex.value == index) {
            expandedItemIndex.value = -1
            highlightedSubOptionIndex.value = -1
        } else {
            expandedItemIndex.value = index
            highlightedSubOptionIndex.value = 0
        }
    }
}
