/*
 * Dispatches every alarm and notification-action broadcast by its intent action. The deadline
 * extras are read up front, with blank and MEDIUM defaults. Each deadline trigger posts a
 * notification variant, and the morning brief posts today's open deadlines and books the next
 * brief. The mark-done and snooze actions go to the companion functions, which AlarmActivity calls
 * too. Actions that match no branch do nothing.
 */
package com.example.k_student.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Nhận mọi báo thức của DeadlineAlarmScheduler và các nút bấm trên thông báo của NotificationHelper.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(NotificationHelper.EXTRA_DEADLINE_ID) ?: ""
        val title = intent.getStringExtra(NotificationHelper.EXTRA_DEADLINE_TITLE) ?: ""
        val subject = intent.getStringExtra(NotificationHelper.EXTRA_DEADLINE_SUBJECT) ?: ""
        val dueTime = intent.getStringExtra(NotificationHelper.EXTRA_DEADLINE_DUE_TIME) ?: ""
        // Matches the exact enum name, case included; a missing or unknown value falls back to
        // MEDIUM.
        val priority = Priority.entries.find { it.name == intent.getStringExtra(NotificationHelper.EXTRA_DEADLINE_PRIORITY) }
            ?: Priority.MEDIUM

        when (intent.action) {
            // Snoozed reminders also arrive with this action, so they are always shown as
            // non-urgent.
            DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_NORMAL ->
                NotificationHelper.showDeadlineNotification(context, id, title, subject, dueTime, priority)

            DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_DUE ->
                NotificationHelper.showDeadlineNotification(context, id, title, subject, dueTime, priority, isUrgent = true)

            // Mốc khẩn cấp 15 phút trước hạn của deadline ưu tiên cao
            DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_ALARM ->
                NotificationHelper.showDeadlineNotification(
                    context, id, title, subject, dueTime, priority, isUrgent = true,
                    customHeadline = "🚨 [CÒN 15 PHÚT] $title",
                    customBody = "Chỉ còn 15 phút nữa là đến hạn chót ($dueTime)! Môn: $subject. Nộp bài ngay kẻo trễ!"
                )

            DeadlineAlarmScheduler.ACTION_TRIGGER_MORNING_BRIEF -> {
                // A fresh repository is built for each broadcast, since a receiver holds no app
                // state of its own.
                val repo = StudentRepository(context)
                // Đã tắt bản tin hoặc thông báo: không đăng, không hẹn tiếp (bật lại sẽ hẹn lại)
                if (!repo.isMorningBriefingEnabled() || !repo.isNotificationsEnabled()) return
                // Both today and each due moment are formatted with the same pattern in the
                // default time zone, so equal strings mean the same calendar day. A deadline due
                // at 23:30 counts at 07:00 that day, while one whose date and time fail to parse
                // gives null and is left out.
                val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
                val today = dayFormat.format(Date())
                val todayDeadlines = repo.getDeadlines().filter { d ->
                    !d.isCompleted && DeadlineAlarmScheduler.parseDeadlineEpoch(d.dueDate, d.dueTime)
                        ?.let { dayFormat.format(Date(it)) } == today
                }
                // Called even when no deadline is due today.
                NotificationHelper.showMorningBriefingNotification(context, todayDeadlines)
                // Hẹn tiếp bản tin của sáng hôm sau
                DeadlineAlarmScheduler.scheduleMorningBriefing(context)
            }

            NotificationHelper.ACTION_MARK_DONE -> markDone(context, id)

            // The notification's snooze waits 10 minutes; the alarm screen's waits 5.
            NotificationHelper.ACTION_SNOOZE -> snooze(context, intent, 10)
        }
    }

    companion object {
        // Đánh dấu đã nộp (bộ đếm chỉ tăng một lần) rồi gỡ mọi báo thức và thông báo của deadline
        fun markDone(context: Context, deadlineId: String) {
            StudentRepository(context).markDeadlineCompletedById(deadlineId)
            DeadlineAlarmScheduler.cancelDeadline(context, deadlineId)
        }

        // Tắt thông báo đang hiện và nhắc lại sau số phút cho trước, giữ nguyên tên, môn, hạn và độ ưu tiên
        fun snooze(context: Context, source: Intent, minutes: Int) {
            // Without a deadline id nothing happens, and the shown notification stays.
            val deadlineId = source.getStringExtra(NotificationHelper.EXTRA_DEADLINE_ID) ?: return
            NotificationHelper.cancelNotification(context, deadlineId.hashCode())
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // The copied extras keep title, subject, due time and priority, but the action is
            // always reset to the normal trigger, whatever the source was.
            val again = Intent(context, AlarmReceiver::class.java).apply {
                action = DeadlineAlarmScheduler.ACTION_TRIGGER_DEADLINE_NORMAL
                putExtras(source)
            }
            // Uses the normal reminder's request code. With the same action and component, Android
            // treats this as the same PendingIntent, FLAG_UPDATE_CURRENT puts in the new extras,
            // and setting an alarm again on an equal PendingIntent replaces the earlier one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                DeadlineAlarmScheduler.getNormalRequestCode(deadlineId),
                again,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The Long literal keeps the product in Long arithmetic: 10 minutes gives 600000 ms
            // after now.
            DeadlineAlarmScheduler.setExactAlarm(alarmManager, System.currentTimeMillis() + minutes * 60_000L, pendingIntent)
        }
    }
}
