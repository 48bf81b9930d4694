/*
 * These tests check DeadlineAlarmScheduler.parseDeadlineEpoch and TimelineHelper.evaluateStatus
 * against the free-form date and time text a deadline holds. Parsed epochs are read back as
 * calendar fields in the default time zone. The status cases build their due text from one
 * captured now, so hour counts are measured from the same instant that evaluateStatus receives.
 */
package com.example.k_student.reminder

import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import com.example.k_student.ui.DeadlineUrgency
import com.example.k_student.ui.TimelineHelper
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeadlineRulesTest {
    private fun epoch(date: String, time: String) = DeadlineAlarmScheduler.parseDeadlineEpoch(date, time)

    /**
     * One is added to the month because Calendar counts months from zero.
     */
    private fun fields(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.let {
        listOf(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH), it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE))
    }

    @Test
    fun datesAndTimesInTheFormsStudentsType() {
        // Accepted forms are dd/MM/yyyy with "20h30", d-M-yy with a two-digit year read as 20yy
        // and a bare hour, and yyyy-MM-dd with an empty time meaning 23:59. An hour of 25 is held
        // to 23:00.
        assertEquals(listOf(2027, 3, 5, 20, 30), fields(epoch("05/03/2027", "20h30")!!))
        assertEquals(listOf(2025, 5, 10, 8, 0), fields(epoch("10-5-25", "8")!!))
        assertEquals(listOf(2027, 1, 2, 23, 59), fields(epoch("2027-01-02", "")!!))
        assertEquals(listOf(2027, 1, 2, 23, 0), fields(epoch("2027-01-02", "25 giờ")!!))
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        // The relative text "Ngày mai" resolves to tomorrow's day of month.
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), fields(epoch("Ngày mai", "7:00")!!)[2])
        // A weekday name gives null, and so does an impossible month and day.
        assertNull(epoch("Thứ Sáu", "20:00"))
        assertNull(epoch("2027-13-40", "20:00"))
    }

    @Test
    fun statusFollowsTheTimeLeft() {
        val now = System.currentTimeMillis()
        // This helper formats a due moment hoursLeft from now as the app's date and HH:mm text.
        // Seconds are cut off, so a 12-hour case is just under 12 hours and reads "còn 11h".
        fun status(hoursLeft: Double, priority: Priority = Priority.MEDIUM, done: Boolean = false): Pair<DeadlineUrgency, String> {
            val due = Calendar.getInstance().apply { timeInMillis = now + (hoursLeft * 3600_000).toLong() }
            val d = Deadline("1", "t", "s", "%02d/%02d/%d".format(due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.MONTH) + 1, due.get(Calendar.YEAR)),
                "%02d:%02d".format(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)), priority, done)
            return TimelineHelper.evaluateStatus(d, now).let { it.urgency to it.urgencyText }
        }
        assertEquals(DeadlineUrgency.COMPLETED to "Đã xong", status(-5.0, done = true))
        // At -50 hours the text shows 2 days late. 36 hours away counts as "Còn 1 ngày" and NORMAL
        // unless the priority is HIGH, which makes it APPROACHING.
        assertEquals(DeadlineUrgency.OVERDUE to "Trễ 2d!", status(-50.0))
        assertEquals(DeadlineUrgency.CRITICAL, status(2.0).first)
        assertEquals(DeadlineUrgency.APPROACHING to "Hôm nay (còn 11h)", status(12.0))
        assertEquals(DeadlineUrgency.APPROACHING to "Ưu tiên cao (Mai)", status(36.0, Priority.HIGH))
        assertEquals(DeadlineUrgency.NORMAL to "Còn 1 ngày", status(36.0))
        // no date to read: today's text or high priority still count as approaching
        val undated = Deadline("2", "t", "s", "Thứ Sáu", "", Priority.LOW)
        // With no readable date, the status text falls back to the deadline's own date text, and
        // HIGH priority replaces it.
        assertEquals(DeadlineUrgency.NORMAL to "Thứ Sáu", TimelineHelper.evaluateStatus(undated, now).let { it.urgency to it.urgencyText })
        assertEquals("Ưu tiên cao", TimelineHelper.evaluateStatus(undated.copy(priority = Priority.HIGH), now).urgencyText)
    }
}
