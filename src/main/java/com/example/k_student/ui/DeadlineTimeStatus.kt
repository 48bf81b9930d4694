/*
 * Bundles a deadline's urgency, approaching flag, display text and an optional millisecond
 * difference.
 */
package com.example.k_student.ui

data class DeadlineTimeStatus(val urgency: DeadlineUrgency, val isApproaching: Boolean, val urgencyText: String, val timeDiffMillis: Long?)
