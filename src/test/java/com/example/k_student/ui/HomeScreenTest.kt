/*
 * Exercises the Home deadline list as a guest and checks each result three ways: the stored
 * deadlines and lifetime completed count read through a fresh StudentRepository, the deadline
 * alarms held by Robolectric's AlarmManager shadow, and the text on screen. addDeadline fills the
 * form with a title, the subject OOP and the due date and time formatted in the default locale,
 * then saves. The last test completes a deadline from its notification and then saves another from
 * Home.
 */
package com.example.k_student.ui

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.Priority
import com.example.k_student.reminder.NotificationHelper
import com.example.k_student.type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Written as a getter, so each use builds a new repository and reads what is stored at that
     * moment.
     */
    private val repo get() = StudentRepository(rule.activity)
    // the deadlines' alarms, without the morning briefing
    private val alarms get() = shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.hasExtra("extra_deadline_id") }

    @Before
    fun continueAsGuest() = rule.click("Dùng ngay với tư cách Khách")

    /**
     * The time defaults to the due date's own hour and minute, dropping its seconds.
     */
    private fun addDeadline(title: String, due: Date, time: String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(due)) {
        rule.type("Tên bài / công việc", title)
        rule.type("Môn học", "OOP")
        rule.type("Ngày nộp", SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(due))
        rule.type("Giờ nộp", time)
        rule.click("Lưu Deadline")
    }

    @Test
    fun typedDeadlinesAreListedWithTheirStatus() {
        // The due time is 3 hours ahead, but the minute format drops the seconds, so slightly
        // under 3 hours remain and the badge reads 2h.
        addDeadline("Nộp lab", Date(System.currentTimeMillis() + 3 * 3600_000L))
        // Five days ahead at 23:59 falls later on that fifth day, so the count shows 5 days.
        addDeadline("Đồ án", Date(System.currentTimeMillis() + 5 * 86400_000L), "23:59")
        rule.click("Lưu Deadline")   // the title is blank again: nothing is added

        assertEquals(listOf("Nộp lab", "Đồ án"), repo.getDeadlines().map { it.title })
        rule.onNodeWithText("Nộp lab").assertExists()
        rule.onNodeWithText("Gấp! Còn 2h", substring = true).assertExists()
        rule.onNodeWithText("Còn 5 ngày").assertExists()
        // due time and 30 minutes before, for each
        assertEquals(4, alarms.size)
    }

    @Test
    fun tickUntickAndDelete() {
        addDeadline("Nộp lab", Date(System.currentTimeMillis() + 3 * 3600_000L))
        // Taken to be this deadline's tick box; the list holds only this deadline.
        val tick = rule.onAllNodes(isToggleable())[0]

        tick.performClick()
        assertEquals(1, repo.getLifetimeCompletedCount())
        // Completing cancels both alarms, and unticking below schedules them again.
        assertEquals(0, alarms.size)
        rule.onNodeWithText("Đã xong").assertExists()
        rule.onAllNodesWithText("1 deadline đã xong", substring = true)[0].assertExists()

        tick.performClick()
        assertEquals(0, repo.getLifetimeCompletedCount())
        assertEquals(2, alarms.size)

        rule.onNodeWithContentDescription("Xóa Nộp lab").performClick()
        assertEquals(emptyList<Any>(), repo.getDeadlines())
        assertEquals(0, alarms.size)
        rule.onNodeWithText("Nộp lab").assertDoesNotExist()
    }

    @Test
    fun doneFromItsNotificationStaysDoneWhenHomeAddsAnother() {
        addDeadline("Nộp lab", Date(System.currentTimeMillis() + 3 * 3600_000L))
        val id = repo.getDeadlines().single().id
        NotificationHelper.showDeadlineNotification(rule.activity, id, "Nộp lab", "OOP", "23:59", Priority.MEDIUM)
        // The notification is looked up under id.hashCode(); its first action is sent as the done
        // action.
        shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).getNotification(id.hashCode())
            .actions.first().actionIntent.send()
        // Lets the main looper run the sent intent before Home is used again.
        rule.waitForIdle()

        addDeadline("Đồ án", Date(System.currentTimeMillis() + 5 * 86400_000L))
        // The save from Home must keep the first deadline completed and the lifetime count at 1.
        assertEquals(listOf(true, false), repo.getDeadlines().map { it.isCompleted })
        assertEquals(1, repo.getLifetimeCompletedCount())
    }
}
