/*
 * Builds and posts the app's deadline reminders and morning briefing as Android notifications. On
 * Android O and later, createNotificationChannels must have registered the three channel IDs
 * before any show method posts, because the system does not display notifications sent to a
 * channel that does not exist. showDeadlineNotification chooses the normal or alarm channel from
 * isUrgent and wraps the text in a MessagingStyle from a bot Person whose picture comes from
 * getCircularBotAvatar. It also attaches intents that open MainActivity and send mark-done and
 * snooze broadcasts to AlarmReceiver, using the action and extra constants declared here.
 * cancelNotification removes a notification by id, so for a deadline the caller must pass the
 * deadline id's hashCode().
 */
package com.example.k_student.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.toColorInt
import com.example.k_student.MainActivity
import com.example.k_student.R
import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority

object NotificationHelper {

    /**
     * Channel IDs. Once a channel exists, the system keeps its importance, sound and vibration
     * even if createNotificationChannel is called again with new settings, so changing those
     * settings requires a new ID.
     */
    const val CHANNEL_DEADLINE_NORMAL = "kstudent_deadline_messenger_v5"
    const val CHANNEL_DEADLINE_ALARM = "kstudent_deadline_alarm_v5"
    const val CHANNEL_MORNING_BRIEF = "kstudent_morning_briefing_v5"

    /**
     * Both broadcast intents target AlarmReceiver, so the action string is what tells a mark-done
     * tap apart from a snooze tap.
     */
    const val ACTION_MARK_DONE = "com.example.k_student.ACTION_MARK_DONE"
    const val ACTION_SNOOZE = "com.example.k_student.ACTION_SNOOZE"

    /**
     * Extra keys shared by the snooze broadcast and the AlarmActivity launch; readers must use the
     * same keys, and the priority extra holds the enum constant's name string.
     */
    const val EXTRA_DEADLINE_ID = "extra_deadline_id"
    const val EXTRA_DEADLINE_TITLE = "extra_deadline_title"
    const val EXTRA_DEADLINE_SUBJECT = "extra_deadline_subject"
    const val EXTRA_DEADLINE_DUE_TIME = "extra_deadline_due_time"
    const val EXTRA_DEADLINE_PRIORITY = "extra_deadline_priority"

    /**
     * Registers the notification channels (Android O and later).
     */
    fun createNotificationChannels(context: Context) {
        // Channels exist only from API 26. Below that this method does nothing, and the priority
        // and defaults set on each builder take effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // If no default alarm tone URI is returned, the default ringtone is used for the alarm
            // channel.
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            // The usage tells the system which stream and volume the sound follows: instant
            // communication here, alarm for the urgent channel.
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build()

            val alarmAudioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()

            // 1. Kênh nhắc nhở thường (Ding-dong Messenger thả trôi)
            val channelNormal = NotificationChannel(
                CHANNEL_DEADLINE_NORMAL,
                "Trợ Lý K-Bot AI Nhắc Deadline",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Thông báo nổi dạng tin nhắn Messenger và chuông nhắc bài tập đến hạn"
                enableVibration(true)
                // The pattern alternates off and on times in milliseconds, starting with a wait:
                // no wait, 250 on, 100 off, 250 on.
                vibrationPattern = longArrayOf(0, 250, 100, 250)
                setSound(notificationSound, audioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.CYAN
            }

            // 2. Kênh báo động tức thì (Màn hình sáng đè - Heads-up & Full Screen Intent)
            val channelAlarm = NotificationChannel(
                CHANNEL_DEADLINE_ALARM,
                "Báo Động Cấp Cứu Deadline (Toàn Màn Hình)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Báo động toàn màn hình khi bài tập sắp hết hạn gấp"
                enableVibration(true)
                // No wait, then 600 on, 200 off, 600 on, 200 off, 1000 on, giving a 2600 ms
                // pattern that is longer than the normal channel's.
                vibrationPattern = longArrayOf(0, 600, 200, 600, 200, 1000)
                setSound(alarmSound, alarmAudioAttributes)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.RED
            }

            // 3. Kênh điểm danh sáng sớm
            val channelBriefing = NotificationChannel(
                CHANNEL_MORNING_BRIEF,
                "Bản Tin Điểm Danh Buổi Sáng",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Tóm tắt danh sách deadline cần nộp hôm nay lúc 7:00 sáng"
                enableVibration(true)
                setShowBadge(true)
            }

            // Calling this again with the same IDs only refreshes the name and description;
            // settings the user has changed are kept, so it can run at every start.
            manager.createNotificationChannel(channelNormal)
            manager.createNotificationChannel(channelAlarm)
            manager.createNotificationChannel(channelBriefing)
        }
    }

    /**
     * Tạo ảnh Icon bọc tròn để đưa vào Messaging Style của Trợ Lý K-Bot AI
     */
    fun getCircularBotAvatar(context: Context): Bitmap {
        val density = context.resources.displayMetrics.density
        val sizeDp = 64f // 64dp bitmap
        // Examples: density 3.0 gives 192 px; density 2.0 gives 128 px; density 1.0 gives 64 px,
        // which is raised to 128.
        val sizePx = (sizeDp * density).toInt().coerceAtLeast(128)

        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        val rect = RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat())
        
        // Vẽ nền tối bọc ngoài icon
        paint.color = "#0F172A".toColorInt()
        // With corner radius equal to half the side, the rounded rect becomes a full circle. The
        // corners stay transparent because a new ARGB_8888 bitmap starts fully transparent.
        canvas.drawRoundRect(rect, sizePx / 2f, sizePx / 2f, paint)

        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_ai_logo)
        // If the logo drawable cannot be loaded, the avatar is only the dark disc and ring.
        if (drawable != null) {
            // The inset is 12% per side. At 192 px it is 23, so the logo fills 23..169.
            val padding = (sizePx * 0.12f).toInt()
            drawable.setBounds(padding, padding, sizePx - padding, sizePx - padding)
            drawable.draw(canvas)
        }

        // Viền xanh cyan phát sáng neon xung quanh hình tròn
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f * density
        paint.color = "#38BDF8".toColorInt()
        // The stroke is centred on the path, so the radius is reduced by half the stroke to keep
        // the ring inside the bitmap. At density 3 the stroke is 9 px and the radius is 96 − 4.5 =
        // 91.5.
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, (sizePx / 2f) - (paint.strokeWidth / 2f), paint)

        return output
    }

    /**
     * Hiện thông báo Deadline cá nhân ngay lập tức
     */
    fun showDeadlineNotification(
        context: Context,
        id: String,
        title: String,
        subject: String,
        dueTime: String,
        priority: Priority,
        isUrgent: Boolean = false,
        customHeadline: String? = null,
        customBody: String? = null
    ) {
        // The deadline id's hash is the notification id, so showing the same deadline again
        // replaces its earlier notification instead of adding one. The offsets +100 to +300 give
        // each PendingIntent of one deadline its own request code.
        val notificationId = id.hashCode()

        // PendingIntent vào MainActivity khi bấm vào thanh thông báo
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            // With NEW_TASK and CLEAR_TOP, an existing MainActivity in the task has the activities
            // above it removed instead of a second copy being stacked. The "navigate_to" extra
            // carries "home".
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to", "home")
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE states mutability, which Android 12 and later require.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Hành động: Đánh dấu đã nộp bài ngay trên thanh thông báo
        val markDoneIntent = Intent(context, AlarmReceiver::class.java).apply {
            // Only the id is carried, so marking the deadline done depends on the receiver finding
            // it by id.
            action = ACTION_MARK_DONE
            putExtra(EXTRA_DEADLINE_ID, id)
        }
        val markDonePendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId + 100,
            markDoneIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Hành động: Báo lại (Snooze) nếu chưa xong bài (kèm Title, Subject, hạn nộp và độ ưu tiên)
        val snoozeIntent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_SNOOZE
            putExtra(EXTRA_DEADLINE_ID, id)
            putExtra(EXTRA_DEADLINE_TITLE, title)
            putExtra(EXTRA_DEADLINE_SUBJECT, subject)
            putExtra(EXTRA_DEADLINE_DUE_TIME, dueTime)
            // The snooze broadcast carries every deadline field this method takes, except the
            // urgency flag and the custom texts.
            putExtra(EXTRA_DEADLINE_PRIORITY, priority.name)
        }
        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId + 200,
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Only isUrgent selects the alarm channel and the full-screen intent. A HIGH priority
        // alone stays on the normal channel.
        val channelId = if (isUrgent) CHANNEL_DEADLINE_ALARM else CHANNEL_DEADLINE_NORMAL
        // Example: isUrgent false with Priority.HIGH keeps the normal channel and normal texts,
        // but the conversation title switches to the warning one.
        val isHighPriorityOrUrgent = isUrgent || priority == Priority.HIGH

        // 1. Chuẩn bị tiêu đề và nội dung hiển thị hiện đại
        val displayTitle = customHeadline ?: if (isUrgent) {
            "🚨 [ĐÃ ĐẾN HẠN NỘP] $title"
        } else {
            "Trợ Lý K-Bot AI: $title"
        }

        // The body is used twice, as the collapsed content text and as the single message in the
        // MessagingStyle.
        val displayBody = customBody ?: if (isUrgent) {
            "Đã đến hạn chót ($dueTime)! Môn: $subject. Hãy vào nộp bài ngay để không bị trễ hạn!"
        } else {
            "Môn $subject • Hạn nộp: $dueTime. Nhớ kiểm tra và nộp bài đúng hạn nhé bạn ơi! 😉"
        }

        // 2. Tạo Circular Icon Avatar Premium cho Messaging Style
        val avatarBitmap = getCircularBotAvatar(context)
        // The same bitmap is used as the Person's icon and as the large icon.
        val botIcon = IconCompat.createWithBitmap(avatarBitmap)
        val botPerson = Person.Builder()
            .setName("Trợ Lý K-Bot AI 🤖")
            .setIcon(botIcon)
            .setBot(true)
            .setImportant(true)
            .build()

        // 3. Khởi tạo MessagingStyle vượt trội
        val messagingStyle = NotificationCompat.MessagingStyle(botPerson)
            .setConversationTitle(if (isHighPriorityOrUrgent) "🚨 Cảnh Báo Deadline" else "💬 K-Bot AI Nhắc Bài Tập")
            .setGroupConversation(false) // Tin nhắn cá nhân 1-1
            .addMessage(
                displayBody,
                System.currentTimeMillis(),
                botPerson
            )

        // On O and later the channel's importance and sound decide behaviour; setPriority and
        // setDefaults take effect only on older versions.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_deadline)
            .setLargeIcon(avatarBitmap)
            .setContentTitle(displayTitle)
            .setContentText(displayBody)
            .setStyle(messagingStyle)
            .setSubText(if (subject.isNotBlank()) "Môn: $subject" else "KStudent")
            .setPriority(NotificationCompat.PRIORITY_MAX) // Đạt PRIORITY MAX để bung tin ra Heads-Up
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Bật Sound, Vibrate, Lights mặc định
            .setColor("#0EA5E9".toColorInt()) // Cyan phát sáng chủ đạo
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(R.drawable.ic_stat_deadline, "✅ Đã nộp bài", markDonePendingIntent)
            .addAction(R.drawable.ic_stat_deadline, "⏰ Báo lại 10p", snoozePendingIntent)

        // 4. Thiết lập chế độ Trình chiếu toàn màn hình (Full-Screen Intent)
        if (isUrgent) {
            // Khởi chạy thẳng AlarmActivity (Activity cấp cứu màn hình sáng đè lên Lockscreen)
            val fullScreenIntent = Intent(context, AlarmActivity::class.java).apply {
                // These flags bring an existing AlarmActivity to the front and deliver the new
                // extras to it, rather than stacking another instance.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra(EXTRA_DEADLINE_ID, id)
                putExtra(EXTRA_DEADLINE_TITLE, title)
                putExtra(EXTRA_DEADLINE_SUBJECT, subject)
                putExtra(EXTRA_DEADLINE_DUE_TIME, dueTime)
                putExtra(EXTRA_DEADLINE_PRIORITY, priority.name)
            }
            // The +300 request code keeps this PendingIntent apart from the open-app one, which
            // uses the same Intent flags category but a different target.
            val fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                notificationId + 300,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The second argument marks the full-screen intent as high priority. When the system
            // does not launch the activity, the notification appears as heads-up instead.
            builder.setFullScreenIntent(fullScreenPendingIntent, true)
        }

        // notify throws SecurityException when notification permission is denied on Android 13 and
        // later. The exception is only printed, so nothing is shown and the caller is not told.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Hiện bản tin buổi sáng
     */
    fun showMorningBriefingNotification(context: Context, todayDeadlines: List<Deadline>) {
        // A fixed id means each new briefing replaces the previous one.
        val notificationId = 70001

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = "🌅 KStudent: Điểm danh buổi sáng!"
        // Example: three deadlines A, B and C give "3 deadline: A (tA), B (tB) và 1 việc khác".
        // With two or fewer, no suffix is added.
        val contentText = if (todayDeadlines.isNotEmpty()) {
            val topItems = todayDeadlines.take(2).joinToString(", ") { "${it.title} (${it.dueTime})" }
            "Hôm nay bạn có ${todayDeadlines.size} deadline: $topItems${if (todayDeadlines.size > 2) " và ${todayDeadlines.size - 2} việc khác" else ""}. Chúc bạn ngày mới năng suất! 🚀"
        } else {
            "Hôm nay bạn không có deadline nào đến hạn! Hãy ôn tập nhẹ nhàng hoặc thư giãn nhé 🎉"
        }

        val avatarBitmap = getCircularBotAvatar(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_MORNING_BRIEF)
            .setSmallIcon(R.drawable.ic_stat_deadline)
            .setLargeIcon(avatarBitmap)
            .setContentTitle(title)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Hủy thông báo
     */
    fun cancelNotification(context: Context, notificationId: Int) {
        // Cancelling an id that is not showing does nothing. Any exception is printed and
        // swallowed.
        try {
            NotificationManagerCompat.from(context).cancel(notificationId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
