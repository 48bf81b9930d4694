/*
 * These tests drive reminders end to end under Robolectric. DeadlineAlarmScheduler books
 * PendingIntents with the shadow AlarmManager, the tests fire them by hand, AlarmReceiver posts
 * through NotificationHelper, and the notification's action and full-screen intents are then sent
 * or launched to reach snooze, mark-done and AlarmActivity. A posted notification is found by the
 * hash code of its deadline id, and the main looper must be idled after each send so the broadcast
 * runs before anything is asserted. Tests that mark a deadline done save it to StudentRepository
 * first, so there is a stored deadline to complete.
 */
package com.example.k_student.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = StudentRepository(context)
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * This builds the due text in the same dd/MM/yyyy and HH:mm form the app stores. Seconds are
     * dropped, so the real due time can be up to a minute earlier than requested. HIGH is the
     * default so that the 15-minute alarm is booked as well.
     */
    private fun dueIn(minutes: Int, id: String = "d1", priority: Priority = Priority.HIGH): Deadline {
        val due = Date(System.currentTimeMillis() + minutes * 60_000L)
        return Deadline(
            id, "Báo cáo OOP", "OOP",
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(due),
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(due), priority
        )
    }

    /**
     * Each alarm is cancelled before it is sent, so it is no longer pending. After delivery,
     * scheduledAlarms holds only what the receivers booked, such as a snooze. One idle then runs
     * every queued broadcast.
     */
    private fun deliverAll() {
        alarmManager.scheduledAlarms.forEach {
            context.getSystemService(AlarmManager::class.java).cancel(it.operation!!)
            it.operation!!.send()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * notificationId defaults to the deadline id's hash code. A caller can pass a fixed id
     * instead, as the morning briefing check does.
     */
    private fun text(id: String, key: String, notificationId: Int = id.hashCode()) =
        notifications.getNotification(notificationId).extras.getCharSequence(key).toString()

    // The body is the K-Bot message of the notification's MessagingStyle
    private fun message(id: String = "d1") = NotificationCompat.MessagingStyle
        .extractMessagingStyleFromNotification(notifications.getNotification(id.hashCode()))!!.messages.last().text.toString()

    /**
     * This finds the action whose PendingIntent carries the given intent action, sends it, and
     * idles so the receiver runs.
     */
    private fun tap(action: String, id: String = "d1") {
        val notification = notifications.getNotification(id.hashCode())
        notification.actions.first { it.actionIntent.let(::shadowOf).savedIntent.action == action }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scheduledAlarmsReachTheReceiverAndPostEachNotification() {
        // Due in 120 minutes keeps the due, 30-minute and 15-minute triggers all in the future.
        val deadline = dueIn(120)
        repo.saveDeadlines(listOf(deadline))
        DeadlineAlarmScheduler.scheduleDeadline(context, deadline)
        // due time, 30 minutes before, and 15 minutes before for HIGH priority
        assertEquals(3, alarmManager.scheduledAlarms.size)

        val actions = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }
        val posted = mutableMapOf<String, Pair<String, String>>()
        for (alarm in alarmManager.scheduledAlarms.toList()) {
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            val action = shadowOf(alarm.operation).savedIntent.action!!
            // All three alarms post under the same notification id, so each post replaces the
            // last. That is why the body and channel are captured right after each send.
            posted[action] = message() to notifications.getNotification("d1".hashCode()).channelId
            // only the urgent alarms may take over a locked screen
            assertEquals(action != DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_NORMAL,
                notifications.getNotification("d1".hashCode()).fullScreenIntent != null)
        }
        // The three actions are distinct and decide text and channel. NORMAL uses the normal
        // channel, while DUE and the 15-minute ALARM use the alarm channel.
        assertEquals(3, actions.toSet().size)
        val normal = posted.getValue(DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_NORMAL)
        assertTrue(normal.first.startsWith("Môn OOP • Hạn nộp:"))
        assertEquals(NotificationHelper.CHANNEL_DEADLINE_NORMAL, normal.second)
        val due = posted.getValue(DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_DUE)
        assertTrue(due.first.startsWith("Đã đến hạn chót"))
        assertEquals(NotificationHelper.CHANNEL_DEADLINE_ALARM, due.second)
        val alarm = posted.getValue(DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_ALARM)
        assertTrue(alarm.first.contains("15 phút"))
        assertEquals(NotificationHelper.CHANNEL_DEADLINE_ALARM, alarm.second)
    }

    @Test
    fun markDoneCountsOnceAndCancelsTheAlarms() {
        val deadline = dueIn(120)
        repo.saveDeadlines(listOf(deadline))
        DeadlineAlarmScheduler.scheduleDeadline(context, deadline)
        NotificationHelper.showDeadlineNotification(context, "d1", deadline.title, "OOP", deadline.dueTime, Priority.HIGH)
        val before = repo.getLifetimeCompletedCount()

        // The first action is sent twice before one idle. The assertions then require a single
        // completion: the lifetime count rises by exactly one, and every alarm and notification is
        // gone.
        val markDone = notifications.getNotification("d1".hashCode()).actions.first().actionIntent
        markDone.send()
        markDone.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(repo.getDeadlines().single().isCompleted)
        assertEquals(before + 1, repo.getLifetimeCompletedCount())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun snoozeRemovesTheNotificationAndRemindsTenMinutesLater() {
        // Nothing is saved or scheduled beforehand, so the snooze booking must be the only alarm.
        NotificationHelper.showDeadlineNotification(context, "d1", "Báo cáo OOP", "OOP", "20:00", Priority.LOW)
        tap(NotificationHelper.ACTION_SNOOZE)

        assertTrue(notifications.allNotifications.isEmpty())
        val alarm = alarmManager.scheduledAlarms.single()
        val minutes = (alarm.triggerAtMs - System.currentTimeMillis()) / 60_000.0
        // The tolerance of 0.1 minutes allows six seconds of drift from the 10-minute snooze.
        assertEquals(10.0, minutes, 0.1)
        deliverAll()
        // Delivering the snooze reposts the reminder with the original subject and time text.
        assertTrue(message().startsWith("Môn OOP • Hạn nộp: 20:00"))
    }

    @Test
    fun morningBriefingNamesTodaysOpenDeadlinesAndBooksTomorrow() {
        // Only "a" is open and due today. "b" is due tomorrow and "c" is done, so the briefing
        // must count one deadline.
        repo.saveDeadlines(
            listOf(
                Deadline("a", "Nộp lab CSDL", "CSDL", "Hôm nay", "23:59"),
                Deadline("b", "Thi giữa kỳ", "Toán", "Ngày mai", "08:00"),
                Deadline("c", "Quiz Web", "Web", "Hôm nay", "23:59", isCompleted = true)
            )
        )
        // The broadcast goes straight to AlarmReceiver with the briefing action, so no alarm has
        // to be booked first.
        context.sendBroadcast(Intent(context, AlarmReceiver::class.java).setAction(DeadlineAlarmScheduler.ACTION_TRIGGER_MORNING_BRIEF))
        shadowOf(Looper.getMainLooper()).idle()

        // The briefing posts under the fixed id 70001. The id argument is therefore unused and
        // left empty.
        val body = text("", NotificationCompat.EXTRA_TEXT, notificationId = 70001)
        assertTrue(body, body.startsWith("Hôm nay bạn có 1 deadline: Nộp lab CSDL (23:59)"))
        // After posting, exactly one future briefing is booked, so the briefings form a chain.
        val next = alarmManager.scheduledAlarms.single()
        assertEquals(DeadlineAlarmScheduler.ACTION_TRIGGER_MORNING_BRIEF, shadowOf(next.operation).savedIntent.action)
        assertTrue(next.triggerAtMs > System.currentTimeMillis())
    }

    @Test
    fun morningBriefingSwitchedOffPostsNothing() {
        repo.saveDeadlines(listOf(Deadline("a", "Nộp lab CSDL", "CSDL", "Hôm nay", "23:59")))
        // With briefing off, the receiver posts nothing and books no next briefing, so the chain
        // stops.
        repo.setMorningBriefingEnabled(false)
        context.sendBroadcast(Intent(context, AlarmReceiver::class.java).setAction(DeadlineAlarmScheduler.ACTION_TRIGGER_MORNING_BRIEF))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun alarmActivityButtonsSnoozeDismissAndMarkDone() {
        // A MEDIUM deadline due in one minute still gets an urgent notification after delivery, so
        // it carries a full-screen intent.
        val deadline = dueIn(1, priority = Priority.MEDIUM)
        repo.saveDeadlines(listOf(deadline))
        DeadlineAlarmScheduler.scheduleDeadline(context, deadline)
        deliverAll()
        // the urgent notification's full-screen intent opens AlarmActivity
        val fullScreen = shadowOf(notifications.getNotification("d1".hashCode()).fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, fullScreen.component!!.className)

        // The activity's snooze clears the notification and books a single alarm five minutes
        // ahead, which is shorter than the notification's ten.
        ActivityScenario.launch<AlarmActivity>(fullScreen).use {
            rule.onNodeWithText("Báo cáo OOP").assertExists()
            rule.onNodeWithText("Báo Lại Sau 5 Phút").performClick()
        }
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(5.0, (alarmManager.scheduledAlarms.single().triggerAtMs - System.currentTimeMillis()) / 60_000.0, 0.1)

        deliverAll()
        // The dismiss button finishes the activity and removes the notification but leaves the
        // deadline open.
        ActivityScenario.launch<AlarmActivity>(fullScreen).use { scenario ->
            rule.onNodeWithText("Đã hiểu / Tắt chuông").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(!repo.getDeadlines().single().isCompleted)

        // Only this button completes the deadline. The lifetime count of a fresh repository
        // becomes 1.
        ActivityScenario.launch<AlarmActivity>(fullScreen).use {
            rule.onNodeWithText("TÔI ĐÃ NỘP BÀI (+1 EXP)").performClick()
        }
        assertTrue(repo.getDeadlines().single().isCompleted)
        assertEquals(1, repo.getLifetimeCompletedCount())
    }

    @Test
    fun alarmActivityFollowsTheNewestAlarm() {
        val first = dueIn(1, "d1")
        val second = dueIn(2, "d2").copy(title = "Đồ án Web")
        repo.saveDeadlines(listOf(first, second))
        // Both notifications are urgent, so each has a full-screen intent, and their saved intents
        // are kept to drive the activity.
        val screens = listOf(first, second).map {
            NotificationHelper.showDeadlineNotification(context, it.id, it.title, it.subject, it.dueTime, it.priority, isUrgent = true)
            shadowOf(notifications.getNotification(it.id.hashCode()).fullScreenIntent).savedIntent
        }

        ActivityScenario.launch<AlarmActivity>(screens[0]).use { scenario ->
            rule.onNodeWithText("Báo cáo OOP").assertExists()
            // Delivering the second intent to the running activity switches it to that deadline.
            // Marking done then completes only d2, which gives [false, true].
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, screens[1]) }
            rule.onNodeWithText("Đồ án Web").assertExists()
            rule.onNodeWithText("TÔI ĐÃ NỘP BÀI (+1 EXP)").performClick()
        }
        assertEquals(listOf(false, true), repo.getDeadlines().map { it.isCompleted })
    }
}
