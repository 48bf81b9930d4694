/*
 * Fades the celebration in to full opacity over 500 ms using tween's default easing.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeInCelebration(celebrationAlpha: Animatable<Float, AnimationVector1D>) {
    celebrationAlpha.animateTo(1f, tween(500))
}
