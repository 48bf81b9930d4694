/*
 * Grows the card scale to 1.06 over 700 ms with fast-out-slow-in easing, suspending until the
 * animation finishes or is cancelled.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateCardScaleUp(cardScale: Animatable<Float, AnimationVector1D>) {
    cardScale.animateTo(
        targetValue = 1.06f,
        animationSpec = tween(700, easing = FastOutSlowInEasing)
    )
}
