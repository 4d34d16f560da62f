// Build-only placeholder on the home branch: ui/settings does not compile here yet (its owner
// finishes it on another branch). Drop this file's <sourceDir> when ui/settings joins the build.
package com.elvodex.tv.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    Text("Settings", modifier = modifier)
}
