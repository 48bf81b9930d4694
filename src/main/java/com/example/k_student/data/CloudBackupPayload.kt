/*
 * Bundles a backup time, a completed count, starting credits and GPA, and deadline, weekly task
 * and subject lists into one immutable value.
 */
package com.example.k_student.data

import com.example.k_student.model.Deadline
import com.example.k_student.model.SubjectScore
import com.example.k_student.model.WeeklyTask

/**
 * Every field defaults to zero or an empty list, so a call with no arguments gives an empty
 * payload.
 */
data class CloudBackupPayload(
    val lastBackupTime: Long = 0,
    val lifetimeCompletedCount: Int = 0,
    val initialCredits: Int = 0,
    val initialGpa: Float = 0f,
    val deadlines: List<Deadline> = emptyList(),
    val weeklyTasks: List<WeeklyTask> = emptyList(),
    val subjects: List<SubjectScore> = emptyList()
)
