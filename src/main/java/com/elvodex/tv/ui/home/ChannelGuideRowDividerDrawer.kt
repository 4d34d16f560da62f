/*
 * Stateless draw callback that strokes a full-height line whose pixel width follows the scope's
 * density.
 */
package com.elvodex.tv.ui.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a 1dp translucent divider along the right edge of a segment.
internal object ChannelGuideRowDividerDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val strokeWidth = drawScope.run { 1.dp.toPx() }
        // Offsetting by half the stroke keeps the line inside the bounds; a 2px stroke on width
        // 300 gives x = 299.
        val x = drawScope.size.width - strokeWidth / 2f
        drawScope.drawLine(
            color = Color.Black.copy(alpha = 0.35f),
            start = Offset(x, 0f),
            end = Offset(x, drawScope.size.height),
            strokeWidth = strokeWidth
        )
    }
}
