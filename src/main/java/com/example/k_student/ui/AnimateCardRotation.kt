/*
 * Spins the card from its current angle to 720 degrees, two full turns from zero, over 2.1 seconds
 * with fast-out-slow-in easing. It sets the shared face flag to true as the angle passes 180.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

suspend fun animateCardRotation(
    rotationY: Animatable<Float, AnimationVector1D>,
    metamorphosed: MutableState<Boolean>
) {
    rotationY.animateTo(
        targetValue = 720f,
        animationSpec = tween(2100, easing = FastOutSlowInEasing),
        block = {
            // Switch the card face once it has turned half-way.
            if (value >= 180f && !metamorphosed.value) {
                // The flag is only ever set here, never cleared, so a run that starts with it
                // already true leaves it true.
                metamorphosed.value = true
            }
        }
    )
}
