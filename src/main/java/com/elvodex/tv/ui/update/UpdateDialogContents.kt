package com.elvodex.tv.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elvodex.tv.data.api.ReleaseInfo
import com.elvodex.tv.ui.components.TvButton

// The bodies of UpdateDialog's dialogs. The first button takes focus so the D-pad centre acts on it.

@Composable
internal fun UpdateAvailableDialogContent(
    releaseInfo: ReleaseInfo,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit
) {
    DialogBody(
        title = "Update available",
        lines = listOfNotNull("Version ${releaseInfo.versionName}", releaseInfo.notes),
        primary = "Update" to onUpdate,
        secondary = "Later" to onDismiss
    )
}

@Composable
internal fun DownloadingDialogContent(progress: Float) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Downloading update… ${(progress * 100).toInt()}%", color = Color.White, style = MaterialTheme.typography.titleMedium)
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
internal fun VerifyingDialogContent() {
    // No Surface wraps this one, so it draws its own background.
    Row(
        modifier = Modifier
            .background(Color(0xFF1E1E1E), MaterialTheme.shapes.large)
            .padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF0066FF))
        Text("Verifying download…", color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
internal fun ReadyToInstallDialogContent(
    releaseInfo: ReleaseInfo,
    onInstall: () -> Unit,
    onDismiss: () -> Unit
) {
    DialogBody(
        title = "Ready to install",
        lines = listOf("Version ${releaseInfo.versionName} has been downloaded and verified."),
        primary = "Install" to onInstall,
        secondary = "Later" to onDismiss
    )
}

@Composable
internal fun ErrorDialogContent(
    message: String,
    onDismiss: () -> Unit,
    onRetry: () -> Unit
) {
    DialogBody(title = "Update", lines = listOf(message), primary = "Retry" to onRetry, secondary = "Close" to onDismiss)
}

@Composable
private fun DialogBody(
    title: String,
    lines: List<String>,
    primary: Pair<String, () -> Unit>,
    secondary: Pair<String, () -> Unit>
) {
    val primaryFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { primaryFocus.requestFocus() }
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        lines.forEach { Text(it, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge) }
        // TvButton fills the width it is given, so each button gets half of the row.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvButton(text = primary.first, onClick = primary.second, modifier = Modifier.weight(1f).focusRequester(primaryFocus))
            TvButton(text = secondary.first, onClick = secondary.second, modifier = Modifier.weight(1f))
        }
    }
}
