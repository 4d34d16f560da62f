/*
 * Wraps a HomeTab so its label can be drawn later by calling the object with the row's BoxScope,
 * giving a stored tab plus a composable invoke in place of a lambda.
 */
package com.elvodex.tv.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Content of a main menu sidebar row: the tab's display name in white.
 */
class MainMenuTabLabel(
    private val tab: HomeTab
) {
    /**
     * Runs with the passed BoxScope as receiver, so the Text is placed inside the caller's Box.
     */
    @Composable
    operator fun invoke(scope: BoxScope): Unit = scope.run {
        // Padding of 16dp applies on every side of the label.
        Text(
            text = tab.displayName,
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            modifier = Modifier.padding(16.dp)
        )
    }
}
