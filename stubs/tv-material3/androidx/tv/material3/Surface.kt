// Stand-in for androidx.tv:tv-material3 (not served by any Maven registry), written from the
// app's calls: only the members and parameters the app uses.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as M3Theme

/**
 * Imitates the TV Material 3 clickable surfaces. Surface turns key and focus events into focused
 * and pressed state, and picks its colours and border from that state. Card and Button wrap
 * Surface with their own shape, colours and border.
 */
object ShapeDefaults {
    val Medium: Shape = RoundedCornerShape(12.dp)
}

/**
 * The library's Border also takes an inset. This stub has none, so the stroke is always drawn with
 * no inset.
 */
class Border(val border: BorderStroke, val shape: Shape)

class ClickableSurfaceShape(val shape: Shape)

class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color
)

class ClickableSurfaceBorder(val border: Border?, val focusedBorder: Border?)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = ShapeDefaults.Medium) = ClickableSurfaceShape(shape)

    // Pressed falls back to the focused colours, disabled to faded resting colours.
    @Composable
    fun colors(
        containerColor: Color = M3Theme.colorScheme.surface,
        contentColor: Color = M3Theme.colorScheme.onSurface,
        focusedContainerColor: Color = M3Theme.colorScheme.primary,
        focusedContentColor: Color = M3Theme.colorScheme.onPrimary,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = 0.38f)
    ) = ClickableSurfaceColors(
        containerColor, contentColor,
        focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
        disabledContainerColor, disabledContentColor
    )

    fun border(border: Border? = null, focusedBorder: Border? = null) =
        ClickableSurfaceBorder(border, focusedBorder)
}

/**
 * A focusable surface for the D-pad. Enter, D-pad centre and numpad Enter on it call onClick
 * (on key up, after a key down it saw), and both key events are consumed so parents never see them.
 *
 * The key handler sits outside the caller's modifier and the surface's own focus target inside
 * it. Callers that put .focusRequester(x).focusable() in their modifier get their own target
 * focused; callers that only pass focusRequester/onFocusChanged get the inner one. Either way the
 * key events pass the handler, and hasFocus (read outside the caller's modifier) drives the
 * focused colours and border. A disabled surface stays focusable but does not click.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    val containerColor = when {
        !enabled -> colors.disabledContainerColor
        pressed -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        !enabled -> colors.disabledContentColor
        pressed -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    val shownBorder = if (focused) border.focusedBorder ?: border.border else border.border
    // The library's clickable Surface also scales up and can glow when focused. This stub draws
    // neither, so focus shows only through the colours and border.
    Box(
        modifier = Modifier
            .onKeyEvent { event ->
                if (!enabled || event.key !in SelectKeys) return@onKeyEvent false
                if (event.type == KeyEventType.KeyDown) {
                    pressed = true
                } else if (event.type == KeyEventType.KeyUp && pressed) {
                    pressed = false
                    onClick()
                }
                true
            }
            .onFocusChanged {
                focused = it.hasFocus
                if (!it.hasFocus) pressed = false
            }
            .then(modifier)
            .focusable()
            .background(containerColor, shape.shape)
            .then(if (shownBorder != null) Modifier.border(shownBorder.border, shownBorder.shape) else Modifier)
            .clip(shape.shape),
        propagateMinConstraints = true
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

private val SelectKeys = setOf(Key.Enter, Key.DirectionCenter, Key.NumPadEnter)

/** A plain, non-clickable surface in the theme's surface colour. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .background(M3Theme.colorScheme.surface)
            .then(modifier),
        propagateMinConstraints = true
    ) {
        CompositionLocalProvider(LocalContentColor provides M3Theme.colorScheme.onSurface) {
            content()
        }
    }
}

object CardDefaults {
    // The container keeps its colour on focus; focus shows as a border (see Card).
    @Composable
    fun colors(containerColor: Color = M3Theme.colorScheme.surfaceVariant) =
        ClickableSurfaceDefaults.colors(
            containerColor = containerColor,
            focusedContainerColor = containerColor,
            focusedContentColor = M3Theme.colorScheme.onSurface
        )

    fun shape(shape: Shape = ShapeDefaults.Medium) = ClickableSurfaceShape(shape)
}

/** A clickable Surface whose content is a Column; focus adds a 2 dp border in the primary colour. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ClickableSurfaceColors = CardDefaults.colors(),
    shape: ClickableSurfaceShape = CardDefaults.shape(),
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = colors,
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, M3Theme.colorScheme.primary), shape.shape)
        )
    ) {
        Column(content = content)
    }
}

/** A pill-shaped clickable Surface whose content is a centred Row. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = M3Theme.colorScheme.surfaceVariant,
            contentColor = M3Theme.colorScheme.onSurfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
