/*
 * Springs the given badge scale to 1 with a damping ratio below 1, so it overshoots and bounces
 * before settling.
 */
package com.example.k_student.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateBadgeScale(badgeScale: Animatable<Float, AnimationVector1D>) { badgeScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }
