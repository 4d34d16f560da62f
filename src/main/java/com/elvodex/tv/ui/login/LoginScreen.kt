/*
 * Draws the TV login form and, on a first login, the setup progress that follows it, all from one
 * state object collected from LoginViewModel. Text edits, LOGIN and RETRY are passed to view model
 * calls, and the screen only reads back the state those calls produce. The state picks one of two
 * bodies: the username, password and device name form, or a checklist of setup steps with an
 * optional retry and a NEXT button. The screen is left through onLoginSuccess, either
 * automatically once for a returning user or when a first-time user presses NEXT. Focus moves
 * through FocusRequesters, which work only once the field or button holding them has been
 * composed.
 */
package com.elvodex.tv.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.elvodex.tv.R
import com.elvodex.tv.ui.components.TvButton
import com.elvodex.tv.ui.components.TvTextField
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/**
 * Gets its view model from Koin unless the caller passes one. onLoginSuccess is called from two
 * places: the one-time auto-navigation effect and the NEXT button, which wraps it in
 * LoginSuccessRelay.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel = koinViewModel(),
    onLoginSuccess: () -> Unit = LoginScreenNoOp,
) {
    // Every new emission recomposes the screen, so every branch and label below follows the latest
    // state.
    val uiState by viewModel.uiState.collectAsState()
    
    // Focus requesters for automatic keyboard flow
    val usernameFocusRequester = remember { FocusRequester() }
    // The password requester is attached only in the form branch; the username field's Next action
    // uses it to move focus forward.
    val passwordFocusRequester = remember { FocusRequester() }
    // May be null when no software keyboard controller is available, so each use below is a safe
    // call.
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // Request focus on username field when screen loads
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition and puts focus on the username field for
        // D-pad navigation. While the first-login setup shows, that field is not composed.
        if (!uiState.bootstrapIsFirstLogin || uiState.loadingPhase == LoadingPhase.Idle) {
            // This condition is the exact negation of showFirstLoginBootstrap, so focus is
            // requested only when the username field, and its requester, is on screen. Because the
            // key is Unit, it is checked once; if the state later switches to the form, focus is
            // not requested again.
            usernameFocusRequester.requestFocus()
        }
        // Runs on every entry, whether or not focus was requested, so the screen opens without a
        // keyboard covering it.
        keyboardController?.hide() // Hide keyboard on initial load
    }

    // Focus requester for the NEXT button
    val nextButtonFocusRequester = remember { FocusRequester() }

    // Auto-focus the Next button when it first appears
    LaunchedEffect(uiState.showNextButton) {
        // NEXT exists only in the first-login view; a returning user's showNextButton has no button.
        if (uiState.showNextButton && uiState.bootstrapIsFirstLogin) {
            // NEXT enters through AnimatedVisibility in the same pass that sets showNextButton.
            // Waiting 100 ms lets the button compose and attach nextButtonFocusRequester before
            // focus is requested. If showNextButton turns false during the wait, the effect
            // restarts and this coroutine is cancelled.
            delay(100)
            // Lets a remote user press center right away without first moving to the button.
            nextButtonFocusRequester.requestFocus()
        }
    }

    // Auto-nav: only for existing users (non-first-login).
    // First-login users stay on Login so we can show Downloading Groups/Channels + manual NEXT.
    // rememberSaveable so it survives configuration changes and fires only once
    var autoNavConsumed by rememberSaveable(init = AutoNavConsumedStateFactory)
    // Keyed on both values, so the check runs again whenever either changes, for example when the
    // first-login flag is cleared after shouldAutoNavigateHome is already true.
    LaunchedEffect(uiState.shouldAutoNavigateHome, uiState.bootstrapIsFirstLogin) {
        // Example: a returning user finishes logging in, so shouldAutoNavigateHome is true and
        // bootstrapIsFirstLogin is false. The flag is still false, so this branch navigates. After
        // rotation the saved flag is true and the branch is skipped. A first-time user never takes
        // this path and leaves through NEXT.
        if (!autoNavConsumed && uiState.shouldAutoNavigateHome && !uiState.bootstrapIsFirstLogin) {
            // Set before the callback runs, so navigation that recomposes this screen cannot call
            // it a second time.
            autoNavConsumed = true
            onLoginSuccess()
        }
    }

    // Computed properties for conditional UI - check all fields are filled
    val canLogin = !uiState.isLoading && 
                   uiState.username.isNotBlank() && 
                   uiState.password.isNotBlank() &&
                   uiState.deviceName.isNotBlank()
    
    // Login action shared by the password and device name fields
    val onLogin = {
        if (!uiState.isLoading && 
            uiState.username.isNotBlank() && 
            uiState.password.isNotBlank() &&
            uiState.deviceName.isNotBlank()) {
            // The guard repeats canLogin because keyboard actions ignore the LOGIN button's
            // enabled state; without it, Done could submit blank fields or start a second login
            // while one is loading.
            viewModel.onLoginClicked()
            // Auto-dismiss keyboard when login/done is pressed
            keyboardController?.hide()
        }
    }

    // Children are stacked in order: the cropped image, then a 70% black layer that holds all the
    // content.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Full-screen background image
        Image(
            painter = painterResource(id = R.drawable.splashscreen2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop, // Fill entire screen, crop if needed
        )
        
        // Semi-transparent overlay for text readability
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f)),
            contentAlignment = Alignment.TopStart,
        ) {

            // Width is capped at 400 dp, and the overlay's TopStart alignment pins the column to
            // the top-left rather than centering it.
            Column(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Header - same for all login states
                Text(
                    text = "Welcome to Midwest Streams TV",
                    style = MaterialTheme.typography.displaySmall,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Medium,
                )

                // First-login bootstrap progress
                val showFirstLoginBootstrap = uiState.bootstrapIsFirstLogin && uiState.loadingPhase != LoadingPhase.Idle

                // Example: bootstrapIsFirstLogin true with loadingPhase Idle still shows the form;
                // only a first login with a non-Idle phase shows the checklist.
                if (showFirstLoginBootstrap) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        // Spinner only while bootstrap is still running (no NEXT yet).
                        if (!uiState.showNextButton && uiState.bootstrapStep != BootstrapStep.Error) {
                            // Hidden once NEXT is shown or the step is Error, so a finished or
                            // failed setup does not look busy.
                            CircularProgressIndicator(
                                modifier = Modifier.size(64.dp),
                                color = Color(0xFF0066FF),
                                strokeWidth = 4.dp,
                            )
                        }

                        // Step list
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Always drawn as Done, whatever the state holds.
                            SetupChecklistItem(
                                title = "Account verified",
                                detail = null,
                                state = SetupChecklistState.Done
                            )

                            // Active is checked before the count, so a step still fetching shows
                            // as Active even after some groups arrive. Example: groupsLoaded 120
                            // with another step current gives Done with detail "120 groups"; 0
                            // with another step gives Pending and no detail.
                            SetupChecklistItem(
                                title = "Live groups downloaded",
                                detail = if (uiState.groupsLoaded > 0) "${uiState.groupsLoaded} groups" else null,
                                state = when {
                                    uiState.bootstrapStep == BootstrapStep.FetchingLiveGroups -> SetupChecklistState.Active
                                    uiState.groupsLoaded > 0 -> SetupChecklistState.Done
                                    else -> SetupChecklistState.Pending
                                }
                            )

                            // Same rule as groups: Active while FetchingLiveChannels, then Done
                            // once channelsLoaded is above zero, otherwise Pending with no detail.
                            SetupChecklistItem(
                                title = "Live channels downloaded",
                                detail = if (uiState.channelsLoaded > 0) "${uiState.channelsLoaded} channels" else null,
                                state = when {
                                    uiState.bootstrapStep == BootstrapStep.FetchingLiveChannels -> SetupChecklistState.Active
                                    uiState.channelsLoaded > 0 -> SetupChecklistState.Done
                                    else -> SetupChecklistState.Pending
                                }
                            )

                            // Done depends on bootstrapDatabaseReady, not on a count; while
                            // WarmingCaches is the step, Active wins even if the flag is already
                            // set.
                            SetupChecklistItem(
                                title = "Local database ready",
                                detail = null,
                                state = when {
                                    uiState.bootstrapStep == BootstrapStep.WarmingCaches -> SetupChecklistState.Active
                                    uiState.bootstrapDatabaseReady -> SetupChecklistState.Done
                                    else -> SetupChecklistState.Pending
                                }
                            )

                            // This item has only two states and is never shown as Active; the
                            // detail text changes with the same flag.
                            SetupChecklistItem(
                                title = "Realtime updates",
                                detail = if (uiState.bootstrapRealtimeStarted) "Started" else "Starting…",
                                state = if (uiState.bootstrapRealtimeStarted) SetupChecklistState.Done else SetupChecklistState.Pending
                            )
                        }

                        // Inline error + retry
                        uiState.bootstrapError?.let { msg ->
                            Text(
                                text = msg,
                                color = Color(0xFF0066FF),
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )
                            // Shown whenever bootstrapError is non-null, whatever bootstrapStep
                            // is; the step list above stays visible so the user can see where
                            // setup stopped.
                            TvButton(
                                text = "RETRY",
                                onClick = { viewModel.onRetryBootstrapClicked() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = true
                            )
                        }

                        // NEXT button, shown once setup reports it is ready
                        AnimatedVisibility(
                            visible = uiState.showNextButton,
                            enter = fadeIn(animationSpec = tween(500)) +
                                    slideInVertically(
                                        animationSpec = tween(500, easing = FastOutSlowInEasing),
                                        initialOffsetY = { it / 2 }
                                    ),
                            exit = fadeOut(animationSpec = tween(300))
                        ) {
                            // The top padding separates the Ready block from the checklist or
                            // retry above it.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Appears and disappears with NEXT, since both sit in the same
                                // AnimatedVisibility content.
                                Text(
                                    text = "Ready!",
                                    style = MaterialTheme.typography.titleLarge,
                                    color = Color.White,
                                    textAlign = TextAlign.Center,
                                    fontWeight = FontWeight.Bold,
                                )

                                // Auto-focus NEXT button when it appears so user can just press center
                                TvButton(
                                    text = "NEXT",
                                    onClick = LoginSuccessRelay(onLoginSuccess),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(nextButtonFocusRequester),
                                    enabled = true
                                )
                            }
                        }
                    }
                } else {
                    // Normal login UI
                    // Username field
                    TvTextField(
                        value = uiState.username,
                        onValueChange = { viewModel.onUsernameChanged(it) },
                        label = "Username",
                        modifier = Modifier.focusRequester(usernameFocusRequester),
                        keyboardActions = KeyboardActions(
                            onNext = { passwordFocusRequester.requestFocus() }
                        )
                    )

                    // Password field with automatic focus flow
                    TvTextField(
                        value = uiState.password,
                        onValueChange = { viewModel.onPasswordChanged(it) },
                        label = "Password",
                        modifier = Modifier.focusRequester(passwordFocusRequester),
                        isPassword = true,
                        onLogin = onLogin
                    )

                    // Device name field with description
                    Column {
                        // Done from both the onLogin parameter and keyboardActions goes to onLogin,
                        // so the field submits with the same guard whichever one the text field
                        // uses.
                        TvTextField(
                            value = uiState.deviceName,
                            onValueChange = { viewModel.onDeviceNameChanged(it) },
                            label = "Device Name",
                            onLogin = onLogin,
                            keyboardActions = KeyboardActions(
                                onDone = { onLogin() }
                            )
                        )
                        // Description text
                        Text(
                            text = "Name your device after the room it's in (e.g., Living Room, Bedroom)",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                            modifier = Modifier.padding(start = 16.dp, top = 4.dp)
                        )
                    }

                    // Login button
                    val loginLabel = when (uiState.loadingPhase) {
                        // Only these two phases change the label; the button's enabled state comes
                        // from canLogin, not from the phase.
                        LoadingPhase.Authenticating -> "Logging in..."
                        LoadingPhase.LoadingPlaylist -> "Loading..."
                        // Complete and Idle both show LOGIN, so the label gives no sign of a
                        // finished login.
                        LoadingPhase.Complete -> "LOGIN"
                        LoadingPhase.Idle -> "LOGIN"
                    }

                    // Unlike the keyboard path, this click calls onLoginClicked directly and does
                    // not hide the keyboard; it depends on enabled = canLogin to block blank
                    // fields or a login already in progress.
                    TvButton(
                        text = loginLabel,
                        onClick = { viewModel.onLoginClicked() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canLogin
                    )

                    // Error message
                    uiState.error?.let { error ->
                        Text(
                            text = error,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFF0066FF),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                
                // Spacer to push footer elements to bottom
                Spacer(Modifier.weight(1f))
                
                // Version text - anchored to bottom right
                Text(
                    text = "Version 1.0",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/**
 * Draws one checklist row: a colored dot and title, with an optional detail line underneath. The
 * state only changes the dot color; the title style is the same for every state.
 */
@Composable
private fun SetupChecklistItem(
    title: String,
    detail: String?,
    state: SetupChecklistState,
    modifier: Modifier = Modifier
) {
    // The 6 dp spacing applies only when a detail line is present, since otherwise the column has
    // a single child.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The when covers all three states, so adding a state forces a color to be chosen
            // here.
            val dotColor = when (state) {
                SetupChecklistState.Done -> Color(0xFF3DDC84)
                SetupChecklistState.Active -> Color(0xFF0066FF)
                // Pending uses white at 35% alpha, dimmer than the 90% title, so steps not yet
                // started read as faded.
                SetupChecklistState.Pending -> Color.White.copy(alpha = 0.35f)
            }

            // A 10 dp circle; its width, plus the row's 12 dp spacing, sets the detail line's
            // indent below.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(dotColor, CircleShape)
            )

            // The title color does not change with state; only the dot shows progress.
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.Medium
            )
        }

        // A null detail draws nothing, so rows such as the database item take up a single line.
        if (detail != null) {
            // The 22 dp start padding is the 10 dp dot plus the 12 dp row spacing, which puts the
            // detail's left edge under the title's first letter.
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
                modifier = Modifier.padding(start = 22.dp) // align under title text
            )
        }
    }
}
