/*
 * Returns the card scale to 1 on a medium-bouncy, low-stiffness spring, so it overshoots and
 * wobbles, and its length comes from the physics rather than a set time.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun settleCardScale(cardScale: Animatable<Float, AnimationVector1D>) {
    cardScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
    )
}
