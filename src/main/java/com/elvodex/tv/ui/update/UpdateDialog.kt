/*
 * Shows one modal dialog for the current update state held by the view model and sends the user's
 * choices back to it. UpdateDialog collects updateState and picks a wrapper for each state. Each
 * wrapper places a content composable inside a Dialog, and most use a full-width dark Surface with
 * 32dp padding. Every dismiss path calls dismissUpdate on the view model before the caller's
 * onDismiss. States without a branch show nothing.
 */
package com.elvodex.tv.ui.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elvodex.tv.data.api.ReleaseInfo
import org.koin.androidx.compose.koinViewModel

@Composable
fun UpdateDialog(
    viewModel: UpdateViewModel = koinViewModel(),
    onDismiss: () -> Unit = {}
) {
    // collectAsState recomposes on each new state, so the shown dialog swaps as the update moves
    // from available to downloading, verifying, ready or error.
    val state by viewModel.updateState.collectAsState()

    // Binding the value to currentState lets each branch smart-cast and read that state's fields;
    // the delegated state property cannot be smart-cast.
    when (val currentState = state) {
        is UpdateState.UpdateAvailable -> {
            UpdateAvailableDialog(
                releaseInfo = currentState.releaseInfo,
                onUpdate = { viewModel.downloadUpdate(currentState.releaseInfo) },
                onDismiss = {
                    viewModel.dismissUpdate()
                    onDismiss()
                }
            )
        }

        is UpdateState.Downloading -> {
            // Back presses and outside taps are ignored while downloading; the dialog changes only
            // when the state leaves Downloading.
            DownloadingDialog(
                progress = currentState.progress,
                onDismiss = {
                    viewModel.dismissUpdate()
                    onDismiss()
                }
            )
        }

        is UpdateState.Verifying -> {
            // Takes no callbacks and is not wrapped in a Surface like the other dialogs.
            VerifyingDialog()
        }

        is UpdateState.ReadyToInstall -> {
            ReadyToInstallDialog(
                releaseInfo = currentState.releaseInfo,
                onInstall = { viewModel.installUpdate() },
                onDismiss = {
                    viewModel.dismissUpdate()
                    onDismiss()
                }
            )
        }

        is UpdateState.Error -> {
            ErrorDialog(
                message = currentState.message,
                onRetry = { viewModel.retry() },
                onDismiss = {
                    viewModel.dismissUpdate()
                    onDismiss()
                }
            )
        }

        else -> {
            // No dialog for the remaining states
        }
    }
}

@Composable
private fun UpdateAvailableDialog(
    releaseInfo: ReleaseInfo,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // A back press or outside tap runs onDismiss, which clears the update state through
    // dismissUpdate and then tells the caller.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            shape = MaterialTheme.shapes.large,
            color = Color(0xFF1E1E1E)
        ) {
            UpdateAvailableDialogContent(
                releaseInfo = releaseInfo,
                onDismiss = onDismiss,
                onUpdate = onUpdate
            )
        }
    }
}

@Composable
private fun DownloadingDialog(
    progress: Float,
    onDismiss: () -> Unit
) {
    // The empty lambda keeps the dialog open on back presses and outside taps.
    Dialog(onDismissRequest = { /* Cannot dismiss while downloading */ }) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            shape = MaterialTheme.shapes.large,
            color = Color(0xFF1E1E1E)
        ) {
            DownloadingDialogContent(progress = progress)
        }
    }
}

@Composable
private fun VerifyingDialog() {
    // As with downloading, dismissal requests do nothing, so the user waits for the state to
    // change.
    Dialog(onDismissRequest = { /* Cannot dismiss while verifying */ }) {
        VerifyingDialogContent()
    }
}

@Composable
private fun ReadyToInstallDialog(
    releaseInfo: ReleaseInfo,
    onInstall: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissing here also runs dismissUpdate, so the update is not installed.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            shape = MaterialTheme.shapes.large,
            color = Color(0xFF1E1E1E)
        ) {
            ReadyToInstallDialogContent(
                releaseInfo = releaseInfo,
                onInstall = onInstall,
                onDismiss = onDismiss
            )
        }
    }
}

@Composable
private fun ErrorDialog(
    message: String,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            shape = MaterialTheme.shapes.large,
            color = Color(0xFF1E1E1E)
        ) {
            ErrorDialogContent(
                message = message,
                onDismiss = onDismiss,
                onRetry = onRetry
            )
        }
    }
}
