/*
 * Sorts a deadline into an urgency level with a display label and the milliseconds remaining. It
 * uses the parsed due time when there is one and text markers in the due date otherwise. Checks
 * run from most to least urgent, and the first match returns.
 */
package com.example.k_student.ui

import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import com.example.k_student.reminder.DeadlineAlarmScheduler

object TimelineHelper {
    fun evaluateStatus(deadline: Deadline, currentMillis: Long): DeadlineTimeStatus {
        if (deadline.isCompleted) {
            return DeadlineTimeStatus(DeadlineUrgency.COMPLETED, false, "Đã xong", null)
        }

        // A null epoch skips every time-based check and falls through to the text-based rules
        // below.
        val dueEpoch = DeadlineAlarmScheduler.parseDeadlineEpoch(deadline.dueDate, deadline.dueTime)
        if (dueEpoch != null) {
            val diff = dueEpoch - currentMillis
            if (diff < 0L) {
                val duration = Math.abs(diff)
                // The negative diff is kept; only the label uses its absolute value.
                return DeadlineTimeStatus(DeadlineUrgency.OVERDUE, true, "Trễ ${formatDuration(duration)}!", diff)
            }
            
            // Example: a diff of 5,400,000 ms gives 1h 30p, and a diff of exactly zero shows 0
            // minutes.
            if (diff <= 6 * 3600_000L) { // Within 6h
                val hours = diff / 3600_000L
                val minutes = (diff % 3600_000L) / 60_000L
                val timeText = if (hours > 0L) "Gấp! Còn ${hours}h ${minutes}p" else "Gấp! Còn ${minutes}p"
                return DeadlineTimeStatus(DeadlineUrgency.CRITICAL, true, timeText, diff)
            }

            // The date marker forces this branch even when more than 24 hours remain, so the label
            // can show, for example, 30h.
            if (diff <= 24 * 3600_000L || deadline.dueDate.contains("Hôm nay", ignoreCase = true)) {
                val hours = diff / 3600_000L
                val timeText = if (hours > 0L) "Hôm nay (còn ${hours}h)" else "Hôm nay!"
                return DeadlineTimeStatus(DeadlineUrgency.APPROACHING, true, timeText, diff)
            }

            if (deadline.priority == Priority.HIGH && diff <= 2 * 86400_000L) {
                return DeadlineTimeStatus(DeadlineUrgency.APPROACHING, true, "Ưu tiên cao (Mai)", diff)
            }

            // Integer division rounds down: 60 hours left gives 2 days.
            val days = (diff / 86400_000L).coerceAtLeast(1L)
            return DeadlineTimeStatus(DeadlineUrgency.NORMAL, false, "Còn ${days} ngày", diff)
        }

        val isToday = deadline.dueDate.contains("Hôm nay", ignoreCase = true) || deadline.dueDate.contains("Today", ignoreCase = true)
        val isHighPrio = deadline.priority == Priority.HIGH

        if (isToday || isHighPrio) {
            return DeadlineTimeStatus(DeadlineUrgency.APPROACHING, true, if (isToday) "Hôm nay!" else "Ưu tiên cao", null)
        }

        return DeadlineTimeStatus(DeadlineUrgency.NORMAL, false, deadline.dueDate, null)
    }

    /**
     * Shows only the largest whole unit: 90 minutes gives 1h, and anything under a minute shows
     * 1p.
     */
    private fun formatDuration(millis: Long): String {
        val minutes = millis / 60_000L
        val hours = millis / 3600_000L
        val days = millis / 86_400_000L
        return when {
            days > 0L -> "${days}d"
            hours > 0L -> "${hours}h"
            else -> "${minutes.coerceAtLeast(1L)}p"
        }
    }
}
