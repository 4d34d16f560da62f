/*
 * Provides the settle step that runs when the preview player appears. Invoked with a coroutine
 * scope, it launches two child jobs there and returns at once, so both animations live only as
 * long as that scope.
 */
package com.elvodex.tv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Animates the preview window's scale and alpha to full in parallel over 200 ms.
 */
class PreviewWindowSettleAnimation(
    private val previewScale: Animatable<Float, AnimationVector1D>,
    private val previewAlpha: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Job {
    /**
     * Both jobs are children of scope, so cancelling the scope stops both of them.
     */
    override suspend fun invoke(scope: CoroutineScope): Job {
        // Not awaited, so scale and alpha animate side by side.
        scope.launch {
            previewScale.animateTo(1f, tween(200))
        }
        // Only alpha's job is returned; the scale job keeps running if it is cancelled.
        return scope.launch {
            previewAlpha.animateTo(1f, tween(200))
        }
    }
}
