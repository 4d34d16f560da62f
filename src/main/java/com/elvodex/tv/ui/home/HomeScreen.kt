/*
 * Draws the home screen from the single HomeViewModel state and routes every D-pad press through
 * handleHomeKey according to the current navigation mode. HomeScreen lays out the main menu beside
 * the content of the selected tab. LiveTvContent composes the category list, the preview window,
 * the programme info panel and the guide, and forwards their callbacks to the view model. The
 * composables hold no screen state of their own beyond animation values and the set of handled
 * keys. Every change goes through a view model call and comes back as a new uiState.
 */
package com.elvodex.tv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.elvodex.tv.data.model.LiveStreamEntity
import com.elvodex.tv.ui.settings.SettingsScreen
import org.koin.androidx.compose.koinViewModel

/**
 * Home: the main menu (Live TV, VOD, Settings) on the left; for Live TV the category list, the
 * preview window of the selected channel with its programme info, and the channel guide.
 * Selecting a channel previews it; selecting the previewed channel again opens it full screen.
 * A resume id handed over by the navigation is consumed once the categories are known.
 */
@Composable
fun HomeScreen(
    onChannelSelected: (LiveStreamEntity) -> Unit,
    onSeriesSelected: (String) -> Unit,
    onVodSelected: (String) -> Unit,
    resumeChannelId: MutableState<String?>,
    viewModel: HomeViewModel = koinViewModel(),
) {
    // collectAsState recomposes on each new state, and all children read this one snapshot.
    val uiState by viewModel.uiState.collectAsState()

    // The keys restart the effect when the resume id changes or when categories go from none to
    // some. Later category updates that keep the list non-empty don't restart it.
    LaunchedEffect(resumeChannelId.value, uiState.categories.isNotEmpty()) {
        val channelId = resumeChannelId.value ?: return@LaunchedEffect
        // With no categories yet, the id stays set, and the effect runs again once the emptiness
        // key flips.
        if (uiState.categories.isEmpty()) return@LaunchedEffect
        viewModel.resumeChannel(channelId)
        // Clearing the id marks it as consumed. The restart this triggers returns at once at the
        // null check, so resumeChannel runs once per id.
        resumeChannelId.value = null
    }

    // Keyed on the tab, so onDispose runs before each new tab's effect and when the screen leaves
    // composition. Going from VOD to LIVE_TV sets false and then true, and leaving LIVE_TV ends
    // with false.
    DisposableEffect(uiState.selectedTab) {
        viewModel.setTimelineVisible(uiState.selectedTab == HomeTab.LIVE_TV)
        onDispose { viewModel.setTimelineVisible(false) }
    }

    // Remembered across recompositions. It holds the keys whose KeyDown handleHomeKey consumed, so
    // their releases can be matched.
    val handledPresses = remember { mutableSetOf<Key>() }
    // onPreviewKeyEvent sees keys before the focused child, and returning true stops them. On
    // KeyUp, remove returns true only for a key recorded at KeyDown, so the release of an
    // unhandled press still reaches the focused element.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent {
                // The release of a press handled here is consumed too, or it would click what has
                // focus (a clickable acts on the release).
                if (it.type == KeyEventType.KeyUp) handledPresses.remove(it.key)
                else handleHomeKey(it, uiState, viewModel).also { handled -> if (handled) handledPresses += it.key }
            }
    ) {
        // The menu is always present. The tab content fills the rest of the same Row.
        MainMenu(uiState, onTabSelected = { viewModel.onMainMenuItemSelected(it) })

        when (uiState.selectedTab) {
            HomeTab.LIVE_TV -> LiveTvContent(uiState, viewModel, onChannelSelected)
            // VOD items are reduced to their id before they reach the navigation callbacks.
            HomeTab.VOD -> VodScreen(
                vodRows = uiState.vodRows,
                vodFilter = uiState.vodFilter,
                onPlayRequested = { onVodSelected(it.id) },
                onSeriesSelected = { onSeriesSelected(it.id) },
            )
            HomeTab.SETTINGS -> SettingsScreen()
        }
    }
}

// D-pad handling of the three navigation modes; GUIDE leaves the keys to the focused content
// except Left from the first programme of the window, which opens the category list.
private fun handleHomeKey(event: KeyEvent, uiState: HomeUiState, viewModel: HomeViewModel): Boolean {
    // Only KeyDown events are acted on here. Any other type returns false, and the caller matches
    // KeyUp on its own.
    if (event.type != KeyEventType.KeyDown) return false
    // Enter, the D-pad centre and the numpad Enter all count as select.
    val select = event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter
    return when (uiState.navigationMode) {
        // In the menu, Left is consumed without any action, so focus cannot leave the menu that
        // way. Keys not listed return false and pass through.
        NavigationMode.MAIN_MENU -> when {
            event.key == Key.DirectionUp -> { viewModel.navigateMainMenuUp(); true }
            event.key == Key.DirectionDown -> { viewModel.navigateMainMenuDown(); true }
            select -> { viewModel.commitMainMenuSelection(); true }
            event.key == Key.DirectionRight -> {
                // Right from the menu enters the Live TV content with navigateRight. On the other
                // tabs it calls resetToGuideMode.
                if (uiState.selectedTab == HomeTab.LIVE_TV) viewModel.navigateRight() else viewModel.resetToGuideMode()
                true
            }
            else -> event.key == Key.DirectionLeft
        }
        // In the category list, select and Right both commit the highlighted group. Unlisted keys
        // pass through.
        NavigationMode.GROUPS -> when {
            event.key == Key.DirectionUp -> { viewModel.navigateGroupsUp(); true }
            event.key == Key.DirectionDown -> { viewModel.navigateGroupsDown(); true }
            select || event.key == Key.DirectionRight -> { viewModel.commitGroupSelection(); true }
            event.key == Key.DirectionLeft -> {
                // navigateLeft runs before initializeHighlightedTab, so the highlight is set after
                // the mode has changed.
                viewModel.navigateLeft()
                viewModel.initializeHighlightedTab()
                true
            }
            else -> false
        }
        // For example, with visibleTimeStart 3600, a focused programme starting at 1800 counts as
        // the first one in the window, so Left opens the categories. One starting at 5400 returns
        // false, and the guide moves focus left itself.
        NavigationMode.GUIDE -> {
            val program = uiState.focusedProgram
            if (uiState.selectedTab == HomeTab.LIVE_TV && event.key == Key.DirectionLeft &&
                (program == null || program.startTimestamp <= uiState.visibleTimeStart)
            ) {
                viewModel.navigateLeft()
                true
            } else {
                false
            }
        }
    }
}

@Composable
private fun MainMenu(uiState: HomeUiState, onTabSelected: (HomeTab) -> Unit) {
    Column(
        modifier = Modifier
            .width(160.dp)
            .fillMaxHeight()
            .background(Color(0xFF0A0A0A))
            .padding(vertical = 24.dp, horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // In menu mode the highlighted tab is drawn blue, falling back to the selected tab when
        // nothing is highlighted. For example, highlighting SETTINGS while LIVE_TV is selected
        // colours SETTINGS. In other modes the selected tab is drawn blue.
        val marked = if (uiState.navigationMode == NavigationMode.MAIN_MENU) uiState.highlightedTab ?: uiState.selectedTab else uiState.selectedTab
        HomeTab.values().forEach { tab ->
            Surface(
                onClick = MainMenuTabSelectAction(onTabSelected, tab),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged(MainMenuFocusIgnored),
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (tab == marked) Color(0xFF0066FF) else Color.Transparent,
                    focusedContainerColor = Color(0xFF0A3D66),
                ),
            ) {
                MainMenuTabLabel(tab)(this)
            }
        }
        // The weighted spacer takes all remaining height, which pushes the status indicator to the
        // bottom of the menu.
        Spacer(modifier = Modifier.weight(1f))
        RealtimeStatusIndicator(uiState.realtimeStatus)
    }
}

@Composable
private fun RealtimeStatusIndicator(status: RealtimeStatus) {
    val (color, label) = when (status) {
        RealtimeStatus.CONNECTED -> Color(0xFF2E7D32) to "Live updates on"
        RealtimeStatus.DEGRADED -> Color(0xFFFFA000) to "Live updates degraded"
        RealtimeStatus.DISCONNECTED -> Color.Gray to "Live updates off"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(text = label, color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun LiveTvContent(
    uiState: HomeUiState,
    viewModel: HomeViewModel,
    onChannelSelected: (LiveStreamEntity) -> Unit,
) {
    // The context is read during composition, because a CompositionLocal cannot be read inside the
    // effect's coroutine.
    val context = LocalContext.current
    // The preview starts (or takes over the player of the same stream) whenever the previewed
    // channel changes.
    LaunchedEffect(uiState.previewChannel?.streamId) {
        // A null preview channel starts nothing. The effect still restarts whenever the key
        // changes.
        uiState.previewChannel?.let { viewModel.initializePreviewPlayer(context, it) }
    }

    CategoryList(uiState, onCategorySelected = { viewModel.onGroupSelectedFromSidebar(it) })

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            PreviewWindow(uiState, viewModel)
            // The panel follows the focused channel and falls back to the previewed one. Its
            // programmes come from channelEpgData by streamId, and the list is empty until that
            // channel's EPG is loaded.
            val infoChannel = uiState.focusedChannel ?: uiState.previewChannel
            ProgramInfoPanel(
                selectedChannel = infoChannel,
                focusedProgram = uiState.focusedProgram,
                focusedProgramChannelId = uiState.focusedProgramChannelId,
                programs = infoChannel?.let { uiState.channelEpgData[it.streamId] }.orEmpty(),
                currentTime = uiState.currentTime,
                visibleTimeStart = uiState.visibleTimeStart,
                visibleTimeEnd = uiState.visibleTimeEnd,
                modifier = Modifier.weight(1f)
            )
        }
        // The guide marks the playing channel, or the previewed one when nothing is playing.
        TvGuideSection(
            uiState = uiState,
            resumeFocusChannelId = uiState.resumeFocusChannelId,
            playingChannelId = (uiState.playingChannel ?: uiState.previewChannel)?.streamId,
            onChannelSelected = { channel ->
                if (uiState.previewChannel?.streamId == channel.streamId) {
                    // The comparison is by streamId, so a different object for the same stream
                    // still counts as the previewed channel.
                    onChannelSelected(channel)
                } else {
                    viewModel.onChannelSelected(channel)
                }
            },
            onChannelFocused = { viewModel.setFocusedChannel(it) },
            onProgramFocused = { channel, program -> viewModel.setFocusedProgram(channel, program) },
            onFocusAreaChanged = { viewModel.setFocusArea(it) },
            onTimeRangeChanged = { start, end -> viewModel.updateVisibleTimeRange(start, end) },
            currentTime = uiState.currentTime,
            horizontalScrollState = rememberLazyListState(),
            channelListState = rememberLazyListState(),
            onResumeFocusConsumed = { viewModel.consumeResumeFocusChannel() },
            onVisibleChannelsChanged = { viewModel.requestEpgForVisibleChannels(it) },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun CategoryList(uiState: HomeUiState, onCategorySelected: (com.elvodex.tv.data.model.LiveCategoryEntity) -> Unit) {
    val groupsActive = uiState.navigationMode == NavigationMode.GROUPS
    LazyColumn(
        modifier = Modifier
            .width(200.dp)
            .fillMaxHeight()
            .background(Color(0xFF111111))
            .padding(vertical = 16.dp)
    ) {
        // LazyColumn keys must be unique, so two categories sharing a categoryId would fail here.
        // The key also keeps item identity across list updates.
        items(uiState.categories, key = { it.categoryId }) { category ->
            val selected = category.categoryId == uiState.selectedCategory?.categoryId
            Text(
                text = category.categoryName,
                color = if (selected) Color.White else Color.LightGray,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (selected && groupsActive) Color(0xFF0066FF) else if (selected) Color(0xFF222222) else Color.Transparent)
                    .clickable { onCategorySelected(category) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }
    }
}

@Composable
private fun PreviewWindow(uiState: HomeUiState, viewModel: HomeViewModel) {
    // The player is null until the view model has one, and the video surface is left out until
    // then.
    val player by viewModel.previewPlayer.collectAsState()
    // Both values start at full size and full opacity and are kept across recompositions.
    val previewScale = remember { Animatable(1f) }
    val previewAlpha = remember { Animatable(1f) }
    LaunchedEffect(uiState.previewChannel?.streamId) {
        // With no channel the values are left as they are. Otherwise the window jumps to 92% size
        // and invisible, then animates back.
        if (uiState.previewChannel == null) return@LaunchedEffect
        previewScale.snapTo(0.92f)
        previewAlpha.snapTo(0f)
        // The animations are launched as children of the effect's scope, so a new channel cancels
        // them before the next run.
        PreviewWindowShowAnimation(previewScale, previewAlpha).invoke(this)
    }
    LaunchedEffect(player) {
        // A new non-null player restarts the animation to full over 200 ms. A second animateTo on
        // the same Animatable cancels the one already running.
        if (player != null) PreviewWindowSettleAnimation(previewScale, previewAlpha).invoke(this)
    }
    Box(
        modifier = Modifier
            .width(300.dp)
            .fillMaxHeight()
            .graphicsLayer {
                scaleX = previewScale.value
                scaleY = previewScale.value
                alpha = previewAlpha.value
            }
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF111111)),
        contentAlignment = Alignment.Center
    ) {
        // The local copy allows a smart cast, which a delegated property does not allow.
        val current = player
        if (current != null && uiState.previewChannel != null) {
            // factory builds the view once with the playback controls hidden. update runs on
            // recomposition and attaches the current player to the same view.
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false } },
                modifier = Modifier.fillMaxSize(),
                update = { view -> view.player = current }
            )
        }
        // The caption shows the error first, then the channel name, then the placeholder. An error
        // text therefore hides the name even while a channel is set.
        Text(
            text = uiState.videoError ?: uiState.previewChannel?.name ?: "Select a channel",
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp)
        )
    }
}
