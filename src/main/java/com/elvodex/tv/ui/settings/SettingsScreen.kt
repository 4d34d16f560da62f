package com.elvodex.tv.ui.settings

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvodex.tv.data.datastore.PlaybackMode
import com.elvodex.tv.ui.update.UpdateDialog
import com.elvodex.tv.ui.update.UpdateViewModel
import org.koin.androidx.compose.koinViewModel

private const val TAG = "SettingsScreen"

// All settings items in a flat list
internal val settingsItems = listOf(
    SettingsItem("Overlay Info Timeout", SettingsItemType.OVERLAY_DURATION),
    SettingsItem("Playback Mode", SettingsItemType.PLAYBACK_MODE),
    SettingsItem("Check for Updates", SettingsItemType.CHECK_UPDATES),
    SettingsItem("Logout", SettingsItemType.LOGOUT)
)

/**
 * Settings screen displayed as a side panel.
 * Allows user to configure app settings like overlay info duration and playback mode.
 * 
 * @param viewModel The SettingsViewModel for managing state.
 * @param focusRequester Optional external focus requester to control focus from outside this composable.
 * @param onBackPressed Optional callback for when BACK is pressed on main settings menu.
 * @param modifier Optional modifier for the panel.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = koinViewModel(),
    focusRequester: FocusRequester = remember { FocusRequester() },
    onBackPressed: () -> Unit = SettingsScreenEmptyAction(),
    modifier: Modifier = Modifier
) {
    // Show update dialog if needed
    UpdateDialog()
    // Check for Updates runs through it, from the item's onClick and from the panel's key handler.
    val updateViewModel: UpdateViewModel = koinViewModel()
    
    // Read through the delegate, so the key handler and the sub-option setup see the latest
    // collected settings.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    // Track which main menu item is currently highlighted
    val highlightedItemIndexState = remember { mutableStateOf(0) }
    var highlightedItemIndex by highlightedItemIndexState
    // Track focus requesters for each menu item so we can request focus when needed
    val itemFocusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    
    // Track which main menu item has an expanded submenu (-1 means none)
    val expandedItemIndexState = remember { mutableStateOf(-1) }
    var expandedItemIndex by expandedItemIndexState
    // Track which sub-option is highlighted within the expanded submenu
    val highlightedSubOptionIndexState = remember { mutableStateOf(-1) }
    var highlightedSubOptionIndex by highlightedSubOptionIndexState
    // Keys the inline handler below leaves alone (Back) go to this one
    val keyHandler = remember(viewModel) {
        SettingsScreenKeyHandler(viewModel, expandedItemIndexState, uiStateState, highlightedSubOptionIndexState, highlightedItemIndexState)
    }
    
    // Request focus on first item when screen first appears
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Waits briefly after the first composition before focusing item 0. The ?. skips the call
        // if no requester has been stored for that index yet.
        kotlinx.coroutines.delay(100)
        itemFocusRequesters[0]?.requestFocus()
    }
    
    // Request focus on the highlighted item when the external focusRequester changes
    androidx.compose.runtime.LaunchedEffect(focusRequester) {
        // Re-runs only when a different external requester is passed in. The longer delay than the
        // first-appearance effect means that, on first composition, this one focuses the
        // highlighted item last.
        kotlinx.coroutines.delay(150)
        itemFocusRequesters[highlightedItemIndex]?.requestFocus()
    }
    
    // Maintain focus on the correct item when highlightedItemIndex changes
    androidx.compose.runtime.LaunchedEffect(highlightedItemIndex, expandedItemIndex, highlightedSubOptionIndex) {
        // Keyed on all three navigation states. Whenever the submenu closes, because
        // expandedItemIndex returns to -1, this refocuses the highlighted main item, which is why
        // the close paths never request focus themselves. While a submenu is open it requests
        // nothing, so focus given to a sub-option is not pulled back.
        if (expandedItemIndex == -1) {
            // We're in the main menu, request focus on the highlighted item
            Log.d(TAG, "SettingsScreen: Requesting focus on main item index: $highlightedItemIndex")
            itemFocusRequesters[highlightedItemIndex]?.requestFocus()
        } else if (highlightedSubOptionIndex >= 0) {
            // We have an expanded item and a focused sub-option; only log it here
            Log.d(TAG, "SettingsScreen: In sub-menu - expandedItemIndex: $expandedItemIndex, highlightedSubOptionIndex: $highlightedSubOptionIndex")
        }
    }
    
    // The panel has a fixed 250 dp width and takes the full height of its parent.
    androidx.tv.material3.Surface(
        modifier = modifier
            .fillMaxHeight()
            .width(250.dp)
            .background(Color(0xFF111111))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF111111))
        ) {
            // Title
            Text(
                text = "Settings",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(16.dp)
            )
            
            // Menu items list
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .focusRequester(focusRequester)
                    .focusable()
                    .onKeyEvent { keyEvent ->
                        when (keyEvent.key) {
                            androidx.compose.ui.input.key.Key.DirectionUp -> {
                                if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                                    // expandedItemIndex >= 0 means a submenu is open. Every path
                                    // that closes it also resets highlightedSubOptionIndex to -1,
                                    // so the two always change together.
                                    if (expandedItemIndex >= 0) {
                                        // In expanded submenu, navigate up within sub-options
                                        val itemType = settingsItems[expandedItemIndex].type
                                        // Only these two item types have sub-options. For any
                                        // other expanded type, Up is left unhandled.
                                        if (itemType == SettingsItemType.OVERLAY_DURATION || itemType == SettingsItemType.PLAYBACK_MODE) {
                                            val subOptionsCount = getSubOptionsCount(expandedItemIndex, uiState)
                                            if (subOptionsCount > 0) {
                                                // "<= 0" also covers -1, when nothing is highlighted
                                                // yet, so Up then lands on the last sub-option.
                                                if (highlightedSubOptionIndex <= 0) {
                                                    // At top of submenu - wrap to bottom
                                                    highlightedSubOptionIndex = subOptionsCount - 1
                                                } else {
                                                    highlightedSubOptionIndex--
                                                }
                                                true
                                            } else {
                                                false
                                            }
                                        } else {
                                            false
                                        }
                                    } else {
                                        // Navigate up in main menu
                                        if (highlightedItemIndex > 0) {
                                            // Unlike Down, Up does not wrap in the main menu. At
                                            // index 0 the event is returned unhandled so the
                                            // parent can use it.
                                            highlightedItemIndex--
                                            true
                                        } else {
                                            false // At top, allow propagation
                                        }
                                    }
                                } else false
                            }
                            androidx.compose.ui.input.key.Key.DirectionDown -> {
                                if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                                    if (expandedItemIndex >= 0) {
                                        // In expanded submenu, navigate down within sub-options
                                        val itemType = settingsItems[expandedItemIndex].type
                                        if (itemType == SettingsItemType.OVERLAY_DURATION || itemType == SettingsItemType.PLAYBACK_MODE) {
                                            val subOptionsCount = getSubOptionsCount(expandedItemIndex, uiState)
                                            if (subOptionsCount > 0) {
                                                // From -1, meaning nothing highlighted, this falls
                                                // through to the increment and lands on index 0.
                                                if (highlightedSubOptionIndex >= subOptionsCount - 1) {
                                                    // At bottom of submenu - wrap to top
                                                    highlightedSubOptionIndex = 0
                                                } else {
                                                    highlightedSubOptionIndex++
                                                }
                                                true
                                            } else {
                                                false
                                            }
                                        } else {
                                            false
                                        }
                                    } else {
                                        // Navigate down in main menu
                                        if (highlightedItemIndex < settingsItems.size - 1) {
                                            highlightedItemIndex++
                                            true
                                        } else {
                                            // Wrap to top in main menu
                                            highlightedItemIndex = 0
                                            // Down wraps from the last item back to the first and
                                            // is always consumed, so it never reaches the parent.
                                            true
                                        }
                                    }
                                } else false
                            }
                            androidx.compose.ui.input.key.Key.DirectionRight,
                            androidx.compose.ui.input.key.Key.Enter,
                            androidx.compose.ui.input.key.Key.DirectionCenter -> {
                                // RIGHT, ENTER, or CENTER: navigate to submenu or activate
                                if (expandedItemIndex >= 0) {
                                    // We're in a submenu - activate the highlighted sub-option
                                    val subOptionsCount = getSubOptionsCount(expandedItemIndex, uiState)
                                    // Rejects -1 and any stale index before it reaches
                                    // handleSubOptionSelected. In that case both KeyDown and KeyUp
                                    // go unconsumed.
                                    if (highlightedSubOptionIndex in 0..<subOptionsCount) {
                                        // Activate the highlighted sub-option
                                        if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                                            // The sub-option is applied on KeyDown. Both indices
                                            // are then reset, which triggers the focus effect to
                                            // return focus to the main item.
                                            handleSubOptionSelected(
                                                itemIndex = expandedItemIndex,
                                                subOptionIndex = highlightedSubOptionIndex,
                                                uiState = uiState,
                                                viewModel = viewModel
                                            )
                                            // Close submenu after selection
                                            expandedItemIndex = -1
                                            highlightedSubOptionIndex = -1
                                            // Focus remains on the menu item
                                            true
                                        } else {
                                            true // Consume KeyUp to prevent double handling
                                        }
                                    } else {
                                        // No sub-option highlighted, don't do anything
                                        false
                                    }
                                } else {
                                    // We're in the main menu - navigate to submenu or activate
                                    if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                                        val itemType = settingsItems[highlightedItemIndex].type
                                        // Must match the set of types for which getSubOptionsCount
                                        // returns a non-zero count. Any other type is treated as a
                                        // plain action.
                                        if (itemType == SettingsItemType.OVERLAY_DURATION || itemType == SettingsItemType.PLAYBACK_MODE) {
                                            // Navigate to submenu
                                            expandedItemIndex = highlightedItemIndex
                                            // Initialize highlighted sub-option to current value
                                            if (itemType == SettingsItemType.OVERLAY_DURATION) {
                                                // Find index of current overlay duration (3-8 seconds maps to indices 0-5)
                                                val currentSeconds = uiState.overlayDurationSeconds.coerceIn(3, 8)
                                                // Converts the stored seconds to a sub-option index
                                                // so the submenu opens on the current value.
                                                // Clamping first makes an out-of-range stored value
                                                // open on the nearest end. For example, 5 s gives
                                                // index 2, 1 s gives index 0 and 12 s gives index 5.
                                                // This must stay the inverse of the +3 in
                                                // handleSubOptionSelected and match the 3..8 row
                                                // order in OverlayDurationSetting.
                                                highlightedSubOptionIndex = currentSeconds - 3
                                            } else if (itemType == SettingsItemType.PLAYBACK_MODE) {
                                                // Find index of current playback mode
                                                val playbackModes = PlaybackMode.entries.toList()
                                                // indexOf returns -1 if the current mode is not
                                                // among the entries. The submenu then opens with
                                                // nothing highlighted: Down moves to index 0, Up
                                                // wraps to the last entry, and Enter is not consumed
                                                // until one of them is pressed.
                                                highlightedSubOptionIndex = playbackModes.indexOf(uiState.playbackMode)
                                            } else {
                                                highlightedSubOptionIndex = 0
                                            }
                                            true
                                        } else {
                                            // Activate the setting (for Check Updates, Logout)
                                            when (itemType) {
                                                // Runs the same check as SimpleActionItem's
                                                // onClick.
                                                SettingsItemType.CHECK_UPDATES -> {
                                                    updateViewModel.checkForUpdate()
                                                    true
                                                }
                                                // Logout is triggered directly on KeyDown from the
                                                // main menu.
                                                SettingsItemType.LOGOUT -> {
                                                    viewModel.onLogoutClicked()
                                                    true
                                                }
                                                else -> false
                                            }
                                        }
                                    } else {
                                        true // Consume KeyUp events to prevent double handling
                                    }
                                }
                            }
                            // LEFT closes the submenu without applying the highlighted sub-option.
                            // The stored setting stays as it was.
                            androidx.compose.ui.input.key.Key.DirectionLeft -> {
                                // LEFT: close submenu (back to main menu)
                                if (expandedItemIndex >= 0) {
                                    if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                                        // Close the submenu
                                        expandedItemIndex = -1
                                        highlightedSubOptionIndex = -1
                                        // Focus remains on the menu item (don't request focus here - LaunchedEffect will handle it)
                                        true
                                    } else {
                                        true // Consume KeyUp
                                    }
                                } else {
                                    // Already in main menu, let the parent handle it
                                    false
                                }
                            }
                            else -> keyHandler(keyEvent)
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Render each menu item
                settingsItems.forEachIndexed { index, item ->
                    // Check if this is the highlighted item (only highlight if not in submenu)
                    val isHighlighted = highlightedItemIndex == index && expandedItemIndex == -1
                    
                    // Get focus requester for this item (create if doesn't exist)
                    val itemFocusRequester = itemFocusRequesters.getOrPut(index) { FocusRequester() }
                    
                    // isHighlighted is false for every item while any submenu is open, so the
                    // parent row shows no highlight then.
                    when (item.type) {
                        SettingsItemType.OVERLAY_DURATION -> {
                            val isExpanded = expandedItemIndex == index
                            // Rows that are not expanded get -1, so a sub-option index left over
                            // from another item never highlights a row here.
                            val subIndex = if (expandedItemIndex == index) highlightedSubOptionIndex else -1
                            // Choosing a value by click also closes the submenu, matching the
                            // D-pad selection path. The focus effect then refocuses this item.
                            OverlayDurationSetting(
                                currentSeconds = uiState.overlayDurationSeconds,
                                onDurationChanged = remember(viewModel) {
                                    SettingsScreenOverlayDurationAction(viewModel, expandedItemIndexState, highlightedSubOptionIndexState)
                                },
                                isHighlighted = isHighlighted,
                                isExpanded = isExpanded,
                                highlightedSubOptionIndex = subIndex,
                                focusRequester = itemFocusRequester,
                                // Closes the open menu, or opens it with the first sub-option
                                // highlighted. A click opens the submenu on the first option.
                                // Opening it with the D-pad instead starts on the current value.
                                onExpandToggle = remember(index) {
                                    SettingsScreenToggleExpansion(index, expandedItemIndexState, highlightedSubOptionIndexState)
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        SettingsItemType.PLAYBACK_MODE -> {
                            val playbackMode = uiState.playbackMode
                            val isExpanded = expandedItemIndex == index
                            val subIndex = if (expandedItemIndex == index) highlightedSubOptionIndex else -1
                            PlaybackModeSetting(
                                currentMode = playbackMode,
                                onModeChanged = remember(viewModel) {
                                    SettingsScreenPlaybackModeAction(viewModel, expandedItemIndexState, highlightedSubOptionIndexState)
                                },
                                isHighlighted = isHighlighted,
                                isExpanded = isExpanded,
                                highlightedSubOptionIndex = subIndex,
                                focusRequester = itemFocusRequester,
                                // Closes the open menu, or opens it with the first sub-option
                                // highlighted. A click opens the submenu on the first option.
                                // Opening it with the D-pad instead starts on the current value's
                                // index.
                                onExpandToggle = remember(index) {
                                    SettingsScreenToggleItemExpansion(index, expandedItemIndexState, highlightedSubOptionIndexState)
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        SettingsItemType.CHECK_UPDATES -> {
                            SimpleActionItem(
                                title = item.title,
                                // Trigger update check - the dialog will be shown by UpdateDialog
                                onClick = remember(updateViewModel) { SettingsScreenCheckUpdateAction(updateViewModel) },
                                isHighlighted = isHighlighted,
                                focusRequester = itemFocusRequester,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        SettingsItemType.LOGOUT -> {
                            SimpleActionItem(
                                title = item.title,
                                onClick = remember(viewModel) { SettingsScreenLogoutAction(viewModel) },
                                isHighlighted = isHighlighted,
                                focusRequester = itemFocusRequester,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        else -> {
                            // Not handled here
                        }
                    }
                }
            }
        }
    }
}

/**
 * Simple action item that doesn't have a submenu.
 * Uses TV Surface to automatically handle D-pad navigation.
 * Highlights when isHighlighted is true.
 */
@Composable
private fun SimpleActionItem(
    title: String,
    onClick: () -> Unit,
    isHighlighted: Boolean,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    androidx.tv.material3.Surface(
        onClick = onClick,
        modifier = modifier
            .focusRequester(focusRequester)
            .focusable(),
        shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
            shape = androidx.tv.material3.ShapeDefaults.Medium
        ),
        colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
            containerColor = when {
                // The highlight colour matches the focused colour, so the D-pad selection looks
                // the same whether or not this surface holds focus.
                isHighlighted -> Color(0xFF0066FF) // Highlighted (using highlight color)
                else -> Color(0xFF222222) // Default dark background
            },
            focusedContainerColor = Color(0xFF0066FF) // Highlight color when focused
        )
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(16.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Overlay duration setting item with its sub-options.
 */
@Composable
private fun OverlayDurationSetting(
    currentSeconds: Int,
    onDurationChanged: (Int) -> Unit,
    isHighlighted: Boolean,
    isExpanded: Boolean,
    highlightedSubOptionIndex: Int,
    focusRequester: FocusRequester,
    onExpandToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clamped with the same 3..8 bounds as the D-pad mapping, so the summary and the "current"
    // marker agree with where the submenu opens.
    val currentValue = currentSeconds.coerceIn(3, 8)
    
    Column(
        modifier = modifier
    ) {
        // Main menu item (shows current value)
        androidx.tv.material3.Surface(
            onClick = onExpandToggle,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusable(),
            shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
                shape = androidx.tv.material3.ShapeDefaults.Medium
            ),
            colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
                containerColor = when {
                    isHighlighted -> Color(0xFF0066FF) // Highlighted
                    else -> Color(0xFF222222) // Default dark background
                },
                focusedContainerColor = Color(0xFF0066FF) // Highlight color when focused
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                Text(
                    text = "Overlay Info Timeout",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "$currentValue seconds",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        
        // Sub-options (shown when expanded)
        if (isExpanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Overlay duration options: 3-8 seconds
                (3..8).forEachIndexed { index, value ->
                    val isSubHighlighted = highlightedSubOptionIndex == index
                    // Remember the click handler per value
                    val onSelect = remember(onDurationChanged, value) { { onDurationChanged(value) } }
                    // Focus follows the D-pad highlight, as for the PlaybackMode sub-options, so
                    // Enter/Center reaches this option's onClick
                    val subOptionFocusRequester = remember(index) { FocusRequester() }
                    androidx.compose.runtime.LaunchedEffect(isSubHighlighted) {
                        if (isSubHighlighted) subOptionFocusRequester.requestFocus()
                    }
                    // Use TV Surface which handles its own focus (like main menu items)
                    androidx.tv.material3.Surface(
                        onClick = onSelect,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(subOptionFocusRequester)
                            .focusable(),
                        shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
                            shape = androidx.tv.material3.ShapeDefaults.Medium
                        ),
                        colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
                            containerColor = when {
                                // The D-pad highlight takes precedence over the current-value
                                // marker when both apply to the same row.
                                isSubHighlighted -> Color(0xFF0066FF) // Highlighted for keyboard navigation
                                value == currentValue -> Color(0xFF003366) // Darker highlight for current value
                                else -> Color(0xFF222222) // Default dark background
                            },
                            focusedContainerColor = Color(0xFF0066FF) // Highlight color when focused
                        )
                    ) {
                        Text(
                            text = "$value seconds",
                            modifier = Modifier.padding(16.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }
    }
}

/**
 * Playback mode setting item with its sub-options.
 */
@Composable
private fun PlaybackModeSetting(
    currentMode: PlaybackMode,
    onModeChanged: (PlaybackMode) -> Unit,
    isHighlighted: Boolean,
    isExpanded: Boolean,
    highlightedSubOptionIndex: Int,
    focusRequester: FocusRequester,
    onExpandToggle: () -> Unit,
    modifier: Modifier = Modifier
) {

    Column(
        modifier = modifier
    ) {
        // Main menu item (shows current value)
        androidx.tv.material3.Surface(
            onClick = onExpandToggle,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusable(),
            shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
                shape = androidx.tv.material3.ShapeDefaults.Medium
            ),
            colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
                containerColor = when {
                    isHighlighted -> Color(0xFF0066FF) // Highlighted
                    else -> Color(0xFF222222) // Default dark background
                },
                focusedContainerColor = Color(0xFF0066FF) // Highlight color when focused
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                Text(
                    text = "Playback Mode",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = currentMode.label,
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        
        // Sub-options (shown when expanded)
        if (isExpanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The entries order defines the sub-option indices. The same order is used by
                // indexOf when opening the submenu, by the count in getSubOptionsCount and by the
                // lookup in handleSubOptionSelected.
                PlaybackMode.entries.forEachIndexed { index, mode ->
                    val isSubHighlighted = highlightedSubOptionIndex == index
                    // Create a dedicated focus requester for this sub-option
                    val subOptionFocusRequester = remember(index) { FocusRequester() }
                    // Request focus when this sub-option becomes highlighted
                    androidx.compose.runtime.LaunchedEffect(isSubHighlighted) {
                        if (isSubHighlighted) {
                            Log.d(TAG, "SettingsScreen: Requesting focus for PlaybackMode sub-option index: $index")
                            subOptionFocusRequester.requestFocus()
                        }
                    }
                    
                    val onSelect: () -> Unit = remember(index, mode, onModeChanged) { 
                        { 
                            Log.d(TAG, "SettingsScreen: PlaybackMode sub-option Surface onClick - index: $index, mode: ${mode.label} (${mode.key})")
                            onModeChanged(mode)
                            Log.d(TAG, "SettingsScreen: onModeChanged callback completed")
                        }
                    }
                    // Only logs focus changes and has no effect on navigation.
                    val onFocus: (FocusState) -> Unit = remember(index) { 
                        { focusState: FocusState ->
                            Log.d(TAG, "SettingsScreen: PlaybackMode sub-option focus changed - index: $index, focused: ${focusState.isFocused}")
                        }
                    }
                    
                    // Use TV Surface which handles its own focus (like main menu items)
                    androidx.tv.material3.Surface(
                        onClick = onSelect,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(subOptionFocusRequester)
                            .focusable()
                            .onFocusChanged(onFocus),
                        shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
                            shape = androidx.tv.material3.ShapeDefaults.Medium
                        ),
                        colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
                            containerColor = when {
                                // The D-pad highlight takes precedence over the current-value
                                // marker when both apply to the same row.
                                isSubHighlighted -> Color(0xFF0066FF) // Highlighted for keyboard navigation
                                mode == currentMode -> Color(0xFF003366) // Darker highlight for current value
                                else -> Color(0xFF222222) // Default dark background
                            },
                            focusedContainerColor = Color(0xFF0066FF) // Highlight color when focused
                        )
                    ) {
                        Text(
                            text = mode.label,
                            modifier = Modifier.padding(16.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }
    }
}

/**
 * Helper function to get the number of sub-options for a setting item.
 */
internal fun getSubOptionsCount(itemIndex: Int, uiState: SettingsUiState): Int {
    // itemIndex must be a valid index into settingsItems. Callers pass expandedItemIndex only
    // after checking that it is >= 0.
    val item = settingsItems[itemIndex].type
    return when (item) {
        // Must equal the number of values in the 3..8 range that OverlayDurationSetting renders.
        // The up/down wrap and the range check before activation both rely on this count.
        SettingsItemType.OVERLAY_DURATION -> 6 // 3-8 seconds
        SettingsItemType.PLAYBACK_MODE -> PlaybackMode.entries.size
        else -> 0
    }
}

/**
 * Applies a sub-option selected with the D-pad to the view model.
 */
internal fun handleSubOptionSelected(
    itemIndex: Int,
    subOptionIndex: Int,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel
) {
    Log.d(TAG, "SettingsScreen: handleSubOptionSelected called - itemIndex: $itemIndex, subOptionIndex: $subOptionIndex")
    // itemIndex must be a valid index into settingsItems. The key handler only calls this while a
    // submenu is open.
    val item = settingsItems[itemIndex].type
    when (item) {
        SettingsItemType.OVERLAY_DURATION -> {
            // Inverse of the index mapping used when the submenu opens, so index 2 becomes 5
            // seconds. The caller only passes indices in 0..<6, so the result is always within
            // 3..8.
            val value = subOptionIndex + 3 // Map 0-5 to 3-8 seconds
            Log.d(TAG, "SettingsScreen: handleSubOptionSelected - OVERLAY_DURATION: $value seconds")
            viewModel.onOverlayDurationChanged(value)
        }
        SettingsItemType.PLAYBACK_MODE -> {
            // Throws if subOptionIndex is outside the entries. The key handler only calls this
            // after checking the index against getSubOptionsCount, which uses the same entries
            // size.
            val mode = PlaybackMode.entries[subOptionIndex]
            Log.d(TAG, "SettingsScreen: handleSubOptionSelected - PLAYBACK_MODE: ${mode.label} (${mode.key})")
            viewModel.onPlaybackModeChanged(mode)
        }
        else -> {
            Log.d(TAG, "SettingsScreen: handleSubOptionSelected - unknown type")
        }
    }
}
