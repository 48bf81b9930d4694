/*
 * A task due at a given date and time, with priority, completion flag and reminder lead minutes.
 */
package com.example.k_student.model

data class Deadline(
    val id: String,
    val title: String,
    val subject: String,
    val dueDate: String,
    val dueTime: String,
    val priority: Priority = Priority.MEDIUM,
    val isCompleted: Boolean = false,
    val reminderMinutesBefore: Int = 30    // phút nhắc trước deadline
)
