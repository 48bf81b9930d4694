/*
 * Sweeps the scanner position to 1, back to 0, then to 1 again, all at linear speed, for 1.6
 * seconds in total.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun animateScannerY(scannerY: Animatable<Float, AnimationVector1D>) {
    scannerY.animateTo(
        targetValue = 1f,
        animationSpec = tween(650, easing = LinearEasing)
    )
    // Each animateTo suspends until it ends, so the three sweeps run strictly one after another.
    scannerY.animateTo(
        targetValue = 0f,
        animationSpec = tween(500, easing = LinearEasing)
    )
    scannerY.animateTo(
        targetValue = 1f,
        animationSpec = tween(450, easing = LinearEasing)
    )
}
