package com.example.k_student.model

/**
 * dayOfWeek is one of T2 … T7 or CN.
 */
data class WeeklyTask(
    val id: String,
    val title: String,
    val subject: String,
    val timeSlot: String,
    val dayOfWeek: String,
    val isCompleted: Boolean = false
)
