/*
 * Provides the reveal step that runs when the previewed channel changes. The caller first snaps
 * the values down, then invokes this with its scope, which launches both return animations as
 * children of that scope.
 */
package com.elvodex.tv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Animates the preview window's scale and alpha to full in parallel over 250 ms.
 */
class PreviewWindowShowAnimation(
    private val previewScale: Animatable<Float, AnimationVector1D>,
    private val previewAlpha: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Job {
    /**
     * Suspends only to launch, and it returns before either 250 ms animation finishes.
     */
    override suspend fun invoke(scope: CoroutineScope): Job {
        // launch returns at once, so scale and alpha animate together.
        scope.launch { previewScale.animateTo(1f, tween(250)) }
        // Only the alpha job is returned; cancelling or joining it ignores the scale animation.
        return scope.launch { previewAlpha.animateTo(1f, tween(250)) }
    }
}
