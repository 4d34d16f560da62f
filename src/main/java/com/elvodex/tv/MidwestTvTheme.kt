/*
 * Wraps content in Material 3 with a fixed dark colour scheme built from seven colours, so every
 * composable below reads these roles.
 */
package com.elvodex.tv

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The values of res/values/colors.xml.
private val Black = Color(0xFF000000)
private val DarkGray = Color(0xFF1E1E1E)
private val ElectricBlue = Color(0xFF0066FF)
/**
 * Same ARGB value as ElectricBlue, so secondary looks the same as primary; the two are separate
 * values, so changing one leaves the other as it is.
 */
private val BlueFocus = Color(0xFF0066FF)
private val BluePressed = Color(0xFF0047B3)
private val LightGray = Color(0xFFB0B0B0)
private val White = Color(0xFFFFFFFF)

/**
 * The app's dark theme. The screens read material3's MaterialTheme, and the tv-material3
 * components take their typography and default colours from it too.
 */
@Composable
fun MidwestTvTheme(content: @Composable () -> Unit) {
    // Roles not set here, such as tertiary and error, keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ElectricBlue,
            onPrimary = White,
            primaryContainer = BluePressed,
            onPrimaryContainer = White,
            secondary = BlueFocus,
            onSecondary = White,
            background = Black,
            onBackground = White,
            surface = DarkGray,
            onSurface = White,
            surfaceVariant = DarkGray,
            onSurfaceVariant = LightGray
        ),
        content = content
    )
}
