/*
 * Feeds PortalJsBridge JSON and non-JSON strings directly, collecting parsed tasks and status
 * messages through its two callbacks.
 */
package com.example.k_student.ui

import com.example.k_student.model.WeeklyTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PortalJsBridgeTest {
    @Test
    fun daysAreNormalisedAndBadPagesReported() {
        var tasks = emptyList<WeeklyTask>()
        val status = mutableListOf<String>()
        val bridge = PortalJsBridge({ tasks = it }, { status += it })
        bridge.onScheduleData(
            """[{"title": "A", "dayOfWeek": "Thu Bay"}, {"title": "B", "dayOfWeek": "Thứ 3"}, {"title": "C", "dayOfWeek": "Chu nhat"},
                {"title": "D"}, {"title": "  ", "dayOfWeek": "T4"}]"""
        )
        // Day names in any spelling become short codes ("Thu Bay" to T7, "Chu nhat" to CN), a
        // missing day gives T2, and the blank title is dropped.
        assertEquals(listOf("T7", "T3", "CN", "T2"), tasks.map { it.dayOfWeek })
        assertEquals("Tiết 1-3 (07:00 - 09:15)", tasks.last().timeSlot)
        bridge.onScheduleData("<html>")
        assertTrue(status.single().startsWith("Lỗi phân tích dữ liệu lịch học"))
    }
}
