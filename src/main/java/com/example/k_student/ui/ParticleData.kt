/*
 * Describes one particle by relative position, size, speed and color, visible only inside this
 * file.
 */
package com.example.k_student.ui

import androidx.compose.ui.graphics.Color

private data class ParticleData(val relX: Float, val relY: Float, val size: Float, val speed: Float, val color: Color)
