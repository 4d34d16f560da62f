/*
 * Turns remote and D-pad presses on the settings list into changes to three shared state holders:
 * the highlighted main item, the expanded item (-1 when none is open) and the highlighted
 * sub-option inside it (-1 when collapsed). Only key-down events are acted on. A handled key
 * returns true so the event is consumed, and an unhandled key returns false. Enter either applies
 * the highlighted sub-option through handleSubOptionSelected or acts on the highlighted main item.
 */
package com.elvodex.tv.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for settings screen.
 */
class SettingsScreenKeyHandler(
    private val viewModel: SettingsViewModel,
    private val expandedItemIndex: MutableState<Int>,
    private val uiState: State<SettingsUiState>,
    private val highlightedSubOptionIndex: MutableState<Int>,
    private val highlightedItemIndex: MutableState<Int>
) : (KeyEvent) -> Boolean {
    /**
     * Lets an instance be passed wherever a (KeyEvent) -> Boolean key callback is expected.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }

    private fun handleKey(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so each press acts only once, on key down.
        if (event.type != KeyEventType.KeyDown) return false
        
        return when (event.key) {
            Key.DirectionUp -> {
                when {
                    // While a menu is open, Up moves within its sub-options. From the first
                    // sub-option (index 0), it collapses the menu and resets both indexes to -1.
                    expandedItemIndex.value != -1 -> {
                        if (highlightedSubOptionIndex.value > 0) {
                            highlightedSubOptionIndex.value--
                        } else {
                            expandedItemIndex.value = -1
                            highlightedSubOptionIndex.value = -1
                        }
                    }
                    // With no menu open, Up moves the main highlight but stops at index 0. The key
                    // is still consumed at the top.
                    highlightedItemIndex.value > 0 -> {
                        highlightedItemIndex.value--
                    }
                }
                true
            }
            Key.DirectionDown -> {
                when {
                    expandedItemIndex.value != -1 -> {
                        val currentItemIndex = expandedItemIndex.value
                        val optionsCount = getSubOptionsCount(currentItemIndex, uiState.value)
                        // Stops at the last sub-option. With 3 options, the highlight goes 0, 1, 2
                        // and then stays at 2, so Down never leaves an open menu.
                        if (highlightedSubOptionIndex.value < optionsCount - 1) {
                            highlightedSubOptionIndex.value++
                        }
                    }
                    // The main highlight is clamped to the last index of settingsItems.
                    highlightedItemIndex.value < settingsItems.size - 1 -> {
                        highlightedItemIndex.value++
                    }
                }
                true
            }
            Key.Enter, Key.DirectionCenter -> {
                android.util.Log.d("SettingsScreen", "SettingsScreen: Enter key pressed - expandedItemIndex: ${expandedItemIndex.value}, highlightedSubOptionIndex: ${highlightedSubOptionIndex.value}")
                when {
                    expandedItemIndex.value != -1 -> {
                        android.util.Log.d("SettingsScreen", "SettingsScreen: Enter on sub-option, calling handleSubOptionSelected")
                        // The current uiState snapshot is passed along with both indexes.
                        // Afterwards the menu is closed whichever option was applied.
                        handleSubOptionSelected(
                            expandedItemIndex.value,
                            highlightedSubOptionIndex.value,
                            uiState.value,
                            viewModel
                        )
                        // Close menu after selection
                        expandedItemIndex.value = -1
                        highlightedSubOptionIndex.value = -1
                    }
                    else -> {
                        // highlightedItemIndex is used directly as a list index, so this relies on
                        // it staying in bounds, as the Up and Down branches keep it.
                        val item = settingsItems[highlightedItemIndex.value]
                        android.util.Log.d("SettingsScreen", "SettingsScreen: Enter on main item: ${item.type}")
                        when (item.type) {
                            // Only these two item types expand. Opening one starts the sub-option
                            // highlight at 0, which gives Down and Enter a valid position.
                            SettingsItemType.PLAYBACK_MODE, SettingsItemType.OVERLAY_DURATION -> {
                                // Toggle expansion
                                if (expandedItemIndex.value == highlightedItemIndex.value) {
                                    expandedItemIndex.value = -1
                                    highlightedSubOptionIndex.value = -1
                                } else {
                                    expandedItemIndex.value = highlightedItemIndex.value
                                    highlightedSubOptionIndex.value = 0
                                }
                                android.util.Log.d("SettingsScreen", "SettingsScreen: Toggled expansion - expandedItemIndex: ${expandedItemIndex.value}")
                            }
                            // Logout acts immediately and has no sub-menu.
                            SettingsItemType.LOGOUT -> {
                                viewModel.onLogoutClicked()
                            }
                            else -> {
                                // Other items need no action on select
                            }
                        }
                    }
                }
                true
            }
            // Left and Back only close an open menu. With no menu open, they return false and
            // leave the event unconsumed for other handling.
            Key.DirectionLeft, Key.Back -> {
                if (expandedItemIndex.value != -1) {
                    expandedItemIndex.value = -1
                    highlightedSubOptionIndex.value = -1
                    true
                } else false
            }
            else -> false
        }
    }
}
