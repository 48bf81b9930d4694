/*
 * Moves scan progress linearly from its current value to 1 over 1.5 seconds and suspends until it
 * arrives.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun animateScanProgress(scanProgress: Animatable<Float, AnimationVector1D>) {
    scanProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(1500, easing = LinearEasing)
    )
}
