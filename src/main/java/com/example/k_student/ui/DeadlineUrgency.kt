/*
 * Enumerates the five urgency states that a deadline status can carry.
 */
package com.example.k_student.ui

enum class DeadlineUrgency { COMPLETED, OVERDUE, CRITICAL, APPROACHING, NORMAL }
