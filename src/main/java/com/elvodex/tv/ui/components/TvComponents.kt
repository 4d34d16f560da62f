/*
 * Shared Compose building blocks for a TV interface: a focusable button, a plain card, a focusable
 * list row and a text field. Each one wraps a Material or TV Material primitive and fixes its
 * colors, border widths and medium shape, so screens only supply text, state and callbacks. The
 * clickable pieces rely on TV Surface to switch between resting, focused and pressed styling as
 * the D-pad moves focus. No state is held here; values and callbacks come from the caller on every
 * recomposition.
 */
package com.elvodex.tv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ShapeDefaults
import androidx.tv.material3.Surface

/**
 * The enabled flag acts twice: Surface uses it to block clicks and focus styling, and this
 * function uses it to pick the gray border and label. Disabled container colors are not set, so
 * Surface defaults apply there.
 */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Caller modifiers come first, and the fixed 48dp height and 120dp minimum width are chained
    // after them. Focus is shown by a 3dp border in place of the resting 2dp one, together with
    // the focused container color.
    Surface(
        onClick = onClick,
        modifier = modifier
            .height(48.dp)
            .widthIn(min = 120.dp), // Minimum width
        enabled = enabled,
        shape = ClickableSurfaceDefaults.shape(
            shape = ShapeDefaults.Medium
        ),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0xFF111622),
            contentColor = Color.White,
            focusedContainerColor = Color(0xFF1E2E4A),
            focusedContentColor = Color.White,
            pressedContainerColor = Color(0xFF163570),
            pressedContentColor = Color.White
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(2.dp, if (enabled) Color(0xFF0066FF) else Color.Gray),
                shape = ShapeDefaults.Medium
            ),
            focusedBorder = Border(
                border = BorderStroke(3.dp, Color(0xFF3D8BFF)),
                shape = ShapeDefaults.Medium
            )
        )
    ) {
        // The Box fills the surface so the label sits centered in both the 48dp height and
        // whatever width the button takes.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = if (enabled) Color.White else Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Not clickable and not focusable itself, so on a TV screen focus has to land on something inside
 * content.
 */
@Composable
fun TvCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Card(
        modifier = modifier,
        shape = ShapeDefaults.Medium,
        colors = CardDefaults.cardColors(
            containerColor = Color.Black,
            contentColor = Color.White
        ),
        border = BorderStroke(1.dp, Color(0xFF333333))
    ) {
        content()
    }
}

/**
 * The selected flag only changes the resting container color and the subtitle color. Once the row
 * has focus, the focused container color is shown whether or not it is selected.
 */
@Composable
fun TvListItem(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false
) {
    // The fixed 64dp height leaves room for the title and the optional subtitle line. fillMaxWidth
    // is added after the caller modifiers.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp),
        shape = ClickableSurfaceDefaults.shape(
            shape = ShapeDefaults.Medium
        ),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0xFF0D1A2E) else Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color(0xFF0A5FFF),
            focusedContentColor = Color.White,
            pressedContainerColor = Color(0xFF0A4ACC),
            pressedContentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color.Gray
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(2.dp, Color(0xFF2A3242)),
                shape = ShapeDefaults.Medium
            ),
            focusedBorder = Border(
                border = BorderStroke(4.dp, Color(0xFF66A3FF)),
                shape = ShapeDefaults.Medium
            )
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all of the row width left after the 16dp horizontal
            // padding.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                // Only null hides the second line. An empty string still adds an empty Text below
                // the title.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = if (selected) Color.White.copy(alpha = 0.8f) else Color.Gray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * When onLogin is given, it replaces the keyboardActions argument entirely, and the keyboard shows
 * Done instead of Next.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    onLogin: (() -> Unit)? = null,
    keyboardActions: KeyboardActions = KeyboardActions()
) {
    // If onLogin is given, any keyboardActions passed in are ignored, so a caller cannot combine
    // both.
    val actions = if (onLogin != null) {
        KeyboardActions(onDone = { onLogin() })
    } else {
        keyboardActions
    }
    OutlinedTextField(
        value = value,
        // Newlines are stripped so the field stays single-line
        onValueChange = onValueChange.let { 
            // The filtering wrapper is remembered with the caller's callback as key, so it is
            // rebuilt only when a different onValueChange arrives. Example: pasting "ab\ncd"
            // delivers "abcd" to the caller. This works together with singleLine, which keeps the
            // field to a single line.
            remember(it) { { text: String -> it(text.replace("\n", "")) } }
        },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = if (onLogin != null) ImeAction.Done else ImeAction.Next
        ),
        keyboardActions = actions,
        singleLine = true,
        shape = ShapeDefaults.Medium,
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Color(0xFF0066FF),
            focusedBorderColor = Color(0xFF0066FF),
            unfocusedBorderColor = Color.Gray,
            focusedLabelColor = Color(0xFF0066FF),
            unfocusedLabelColor = Color.Gray
        )
    )
}
