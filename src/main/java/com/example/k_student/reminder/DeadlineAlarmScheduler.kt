package com.example.k_student.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DeadlineAlarmScheduler {

    /**
     * cancelDeadline rebuilds intents from these actions and the matching request-code helpers, so
     * each action must stay paired with its helper.
     */
    const val ACTION_TRIGGER_DEADLINE_ALARM = "com.example.k_student.TRIGGER_ALARM"
    const val ACTION_TRIGGER_DEADLINE_DUE = "com.example.k_student.TRIGGER_DUE"
    const val ACTION_TRIGGER_DEADLINE_NORMAL = "com.example.k_student.TRIGGER_NORMAL"
    const val ACTION_TRIGGER_MORNING_BRIEF = "com.example.k_student.TRIGGER_MORNING_BRIEF"
    private const val REQUEST_CODE_MORNING_BRIEF = 7777

    /**
     * Hẹn giờ cho các mốc báo thức của một deadline chưa hoàn thành:
     * 1. Đúng hạn chót (Due Time).
     * 2. Trước hạn chót một khoảng thời gian cấu hình (Reminder Minutes Before).
     * 3. Trước hạn chót 15 phút cho deadline ưu tiên cao khi bật báo thức toàn màn hình.
     */
    fun scheduleDeadline(context: Context, deadline: Deadline) {
        if (deadline.isCompleted) return

        val repo = StudentRepository(context)
        if (!repo.isNotificationsEnabled()) return

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Tính toán mốc thời gian gốc phân tích từ ngày tháng và giờ tiếng Việt/số
        val dueEpoch = parseDeadlineEpoch(deadline.dueDate, deadline.dueTime) ?: return
        val now = System.currentTimeMillis()

        Log.d("DeadlineScheduler", "Lập lịch deadline '${deadline.title}', dueEpoch=$dueEpoch, now=$now, diffSec=${(dueEpoch - now) / 1000}")

        // 1. Lập lịch mốc ĐÚNG THỜI GIAN HẠN CHÓT
        if (dueEpoch > now) {
            val dueIntent = Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_TRIGGER_DEADLINE_DUE
                putExtra(NotificationHelper.EXTRA_DEADLINE_ID, deadline.id)
                putExtra(NotificationHelper.EXTRA_DEADLINE_TITLE, deadline.title)
                putExtra(NotificationHelper.EXTRA_DEADLINE_SUBJECT, deadline.subject)
                putExtra(NotificationHelper.EXTRA_DEADLINE_DUE_TIME, deadline.dueTime)
                putExtra(NotificationHelper.EXTRA_DEADLINE_PRIORITY, deadline.priority.name)
            }

            // FLAG_UPDATE_CURRENT with the same code and action reuses this PendingIntent with
            // fresh extras. AlarmManager then replaces any alarm already set for it, so
            // rescheduling never adds a second one.
            val duePendingIntent = PendingIntent.getBroadcast(
                context,
                getDueTimeRequestCode(deadline.id),
                dueIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            setExactAlarm(alarmManager, dueEpoch, duePendingIntent)
        }

        // 2. Lập lịch mốc BÁO TRƯỚC N PHÚT
        if (deadline.reminderMinutesBefore > 0) {
            // Minutes become milliseconds as a Long, e.g. 30 gives 1,800,000 ms before the due
            // time. A mark already in the past is skipped, not fired late.
            val earlyTriggerTime = dueEpoch - (deadline.reminderMinutesBefore * 60 * 1000L)
            if (earlyTriggerTime > now) {
                val normalIntent = Intent(context, AlarmReceiver::class.java).apply {
                    action = ACTION_TRIGGER_DEADLINE_NORMAL
                    putExtra(NotificationHelper.EXTRA_DEADLINE_ID, deadline.id)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_TITLE, deadline.title)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_SUBJECT, deadline.subject)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_DUE_TIME, deadline.dueTime)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_PRIORITY, deadline.priority.name)
                }

                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    getNormalRequestCode(deadline.id),
                    normalIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                setExactAlarm(alarmManager, earlyTriggerTime, pendingIntent)
            }
        }

        // 3. Lập lịch báo thức KHẨN CẤP cho deadline ưu tiên cao
        if (repo.isFullScreenAlarmEnabled() && deadline.priority == Priority.HIGH) {
            // This mark does not depend on reminderMinutesBefore. With a 15-minute reminder, both
            // alarms fire at the same moment under different actions.
            val emergencyTriggerTime = dueEpoch - (15 * 60 * 1000L) // 15 minutes before for High priority
            if (emergencyTriggerTime > now) {
                val emergencyIntent = Intent(context, AlarmReceiver::class.java).apply {
                    action = ACTION_TRIGGER_DEADLINE_ALARM
                    putExtra(NotificationHelper.EXTRA_DEADLINE_ID, deadline.id)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_TITLE, deadline.title)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_SUBJECT, deadline.subject)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_DUE_TIME, deadline.dueTime)
                    putExtra(NotificationHelper.EXTRA_DEADLINE_PRIORITY, deadline.priority.name)
                }

                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    getEmergencyRequestCode(deadline.id),
                    emergencyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                setExactAlarm(alarmManager, emergencyTriggerTime, pendingIntent)
            }
        }
    }

    /**
     * Hủy bỏ toàn bộ lịch hẹn của mã deadline cụ thể
     */
    fun cancelDeadline(context: Context, deadlineId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Cancel due-time alarm
        val dueIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER_DEADLINE_DUE
        }
        PendingIntent.getBroadcast(
            context,
            getDueTimeRequestCode(deadlineId),
            dueIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let {
            alarmManager.cancel(it)
            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
            it.cancel()
        }

        // Cancel early-notification alarm
        val normalIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER_DEADLINE_NORMAL
        }
        PendingIntent.getBroadcast(
            context,
            getNormalRequestCode(deadlineId),
            normalIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let {
            alarmManager.cancel(it)
            it.cancel()
        }

        // Cancel pre-emptive emergency-notification alarm
        val emergencyIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER_DEADLINE_ALARM
        }
        PendingIntent.getBroadcast(
            context,
            getEmergencyRequestCode(deadlineId),
            emergencyIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let {
            alarmManager.cancel(it)
            it.cancel()
        }

        // Dọn dẹp mọi thông báo còn đọng lại ở status bar
        NotificationHelper.cancelNotification(context, deadlineId.hashCode())
    }

    /**
     * Tự động tính toán và lập lịch cho Bản Tin Buổi Sáng lúc 7:00 AM.
     */
    fun scheduleMorningBriefing(context: Context) {
        val repo = StudentRepository(context)
        if (!repo.isMorningBriefingEnabled()) return

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val targetCal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 7)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Nếu đã quá 7 giờ sáng hôm nay, hẹn vào lúc 7 giờ sáng ngày mai
        if (targetCal.timeInMillis <= System.currentTimeMillis()) {
            targetCal.add(Calendar.DAY_OF_YEAR, 1)
        }

        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER_MORNING_BRIEF
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_MORNING_BRIEF,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        setExactAlarm(alarmManager, targetCal.timeInMillis, pendingIntent)
    }

    /**
     * Lập lịch cho tất cả deadline chưa hoàn thành trong danh sách, kèm bản tin buổi sáng
     */
    fun rescheduleAll(context: Context) {
        val repo = StudentRepository(context)
        // With notifications off, the morning briefing is skipped too, even though
        // scheduleMorningBriefing checks only its own setting.
        if (!repo.isNotificationsEnabled()) return

        val deadlines = repo.getDeadlines()
        for (d in deadlines) {
            if (!d.isCompleted) {
                scheduleDeadline(context, d)
            }
        }
        // Lập lịch bản tin buổi sáng cho hôm nay/ngày mai
        scheduleMorningBriefing(context)
    }

    /**
     * Sử dụng setExactAndAllowWhileIdle để báo thức vẫn kích hoạt khi thiết bị ở chế độ nghỉ.
     */
    internal fun setExactAlarm(alarmManager: AlarmManager, triggerAtMillis: Long, operation: PendingIntent) {
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+)
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    operation
                )
            } else {
                // Permission denied, fallback to inexact allowwhileidle
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    operation
                )
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                operation
            )
        }
    }

    /**
     * Mã request code độc lập cho pending intent của từng vùng [due, normal, emergency]
     */
    private fun getDueTimeRequestCode(deadlineId: String): Int = (deadlineId.hashCode() * 3 + 0) and 0x7FFFFFFF
    internal fun getNormalRequestCode(deadlineId: String): Int = (deadlineId.hashCode() * 3 + 1) and 0x7FFFFFFF
    private fun getEmergencyRequestCode(deadlineId: String): Int = (deadlineId.hashCode() * 3 + 2) and 0x7FFFFFFF

    /**
     * Phân tích chuỗi ngày tháng & giờ thực hiện -> epoch milliseconds theo giờ địa phương.
     */
    fun parseDeadlineEpoch(dueDateStr: String, dueTimeStr: String): Long? {
        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)

        // Phân tích rạch ròi DD/MM hoặc DD-MM phổ biến
        var dateParsed = false
        val dateTrimmed = dueDateStr.trim().lowercase(Locale.getDefault())

        // Không bắt đầu giữa một dãy số (vd. năm của "yyyy-MM-dd")
        val ddMmRegex = Regex("(?<![\\d/-])(\\d{1,2})[/-](\\d{1,2})(?:[/-](\\d{2,4}))?")
        val ddMmMatch = ddMmRegex.find(dueDateStr)
        if (ddMmMatch != null) {
            val d = ddMmMatch.groupValues[1].toInt()
            // Calendar months are zero-based. Day and month are not range-checked, and the lenient
            // Calendar rolls "31/02" into March.
            val m = ddMmMatch.groupValues[2].toInt() - 1
            val yStr = ddMmMatch.groupValues.getOrNull(3)
            val y = if (!yStr.isNullOrBlank()) {
                val candidate = yStr.toInt()
                // Two-digit years become 20xx, e.g. "10/5/25" gives 2025. With no year the current
                // year is used even if that date has passed, which leaves nothing in the future to
                // schedule.
                if (candidate < 100) candidate + 2000 else candidate
            } else currentYear
            cal.set(Calendar.YEAR, y)
            cal.set(Calendar.MONTH, m)
            cal.set(Calendar.DAY_OF_MONTH, d)
            dateParsed = true
        } else if (dateTrimmed.contains("hôm nay") || dateTrimmed.contains("today")) {
            dateParsed = true
        } else if (dateTrimmed.contains("ngày mai") || dateTrimmed.contains("mai") || dateTrimmed.contains("tomorrow")) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
            dateParsed = true
        } else if (dateTrimmed.contains("ngày kia") || dateTrimmed.contains("mốt")) {
            cal.add(Calendar.DAY_OF_YEAR, 2)
            dateParsed = true
        } else {
            val commonFormats = listOf("yyyy-MM-dd", "dd/MM/yyyy", "d/M/yyyy", "dd-MM-yyyy", "d-M-yyyy", "yyyy/MM/dd")
            for (pat in commonFormats) {
                try {
                    val sdf = SimpleDateFormat(pat, Locale.getDefault())
                    // Non-lenient parsing rejects out-of-range fields such as month 13. parse
                    // still ignores text after a valid date.
                    sdf.isLenient = false
                    val parsedDate = sdf.parse(dueDateStr.trim())
                    if (parsedDate != null) {
                        val parsedCalendar = Calendar.getInstance()
                        parsedCalendar.time = parsedDate
                        cal.set(Calendar.YEAR, parsedCalendar.get(Calendar.YEAR))
                        cal.set(Calendar.MONTH, parsedCalendar.get(Calendar.MONTH))
                        cal.set(Calendar.DAY_OF_MONTH, parsedCalendar.get(Calendar.DAY_OF_MONTH))
                        dateParsed = true
                        break
                    }
                } catch (e: Exception) {
                    // ignore and continue
                }
            }
        }

        if (!dateParsed) return null

        // Phân tích giờ thực hiện: "20:00", "20h", "20 giờ", "20h30"
        var hour = 23
        var min = 59

        val timeTrimmed = dueTimeStr.trim().lowercase(Locale.getDefault())
        // The input is already lowercased, so "20H30" also matches. "20h" and "20 giờ" give minute
        // 0, and out-of-range parts are clamped, e.g. "25h" gives 23:00 and "12:75" gives 12:59.
        val timeRegex = Regex("(\\d{1,2})\\s*(?:[:hH]|giờ|gio)\\s*(\\d{1,2})?")
        val tMatch = timeRegex.find(timeTrimmed)
        if (tMatch != null) {
            hour = tMatch.groupValues[1].toIntOrNull()?.coerceIn(0, 23) ?: 23
            val mStr = tMatch.groupValues.getOrNull(2)
            min = if (!mStr.isNullOrBlank()) {
                mStr.toIntOrNull()?.coerceIn(0, 59) ?: 0
            } else {
                0
            }
        } else {
            // A bare number is an hour, e.g. "8" gives 08:00. Anything else, such as "8pm", keeps
            // 23:59.
            val simpleHourRegex = Regex("^(\\d{1,2})$")
            val hMatch = simpleHourRegex.find(timeTrimmed)
            if (hMatch != null) {
                hour = hMatch.groupValues[1].toIntOrNull()?.coerceIn(0, 23) ?: 23
                min = 0
            }
        }

        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, min)
        // Zeroing seconds and milliseconds makes the epoch a whole minute. When a keyword like
        // "today" matched, the date part stays today's.
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        return cal.timeInMillis
    }
}
