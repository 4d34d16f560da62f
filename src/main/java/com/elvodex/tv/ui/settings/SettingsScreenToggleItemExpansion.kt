/*
 * Opens or closes the item at its fixed index. Closing sets both shared indexes to -1. Opening
 * sets the expanded index to this item and highlights sub-option 0, which also collapses whichever
 * item was open.
 */
package com.elvodex.tv.ui.settings

import androidx.compose.runtime.MutableState

class SettingsScreenToggleItemExpansion(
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
