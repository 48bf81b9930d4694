/*
 * Shows a full-screen reminder for one deadline, reading its id, title, subject and due time from
 * the current intent. The intent sits in Compose state, so onNewIntent swaps in a later alarm and
 * the same screen redraws with its extras. Each of the three actions finishes the activity.
 * Marking done and snoozing go through AlarmReceiver's shared functions, and dismissing only
 * removes the notification whose id is the deadline id's hashCode, the same id
 * AlarmReceiver.snooze cancels.
 */
package com.example.k_student.reminder

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Màn hình báo động toàn màn hình (hiện cả trên màn hình khóa) khi deadline đến hạn.
 */
class AlarmActivity : ComponentActivity() {

    // Báo động của deadline đang hiện; báo động mới (singleTop) thay thế nó
    private val shown = mutableStateOf(Intent())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent so the first composition already reads the launch intent.
        shown.value = intent

        setContent {
            // Reading the state here ties the whole screen to it, so every new intent recomposes
            // with fresh extras.
            val alarm = shown.value
            // Missing extras become empty strings, so the text lines render blank rather than
            // failing.
            val deadlineId = alarm.getStringExtra(NotificationHelper.EXTRA_DEADLINE_ID) ?: ""
            val title = alarm.getStringExtra(NotificationHelper.EXTRA_DEADLINE_TITLE) ?: ""
            val subject = alarm.getStringExtra(NotificationHelper.EXTRA_DEADLINE_SUBJECT) ?: ""
            val dueTime = alarm.getStringExtra(NotificationHelper.EXTRA_DEADLINE_DUE_TIME) ?: ""
            Column(
                modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF7F1D1D),
                    content = AlarmActivitySlots.emergencyBadge)
                Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text("Môn: $subject", color = Color(0xFFCBD5E1), fontSize = 16.sp)
                Text("Hạn nộp: $dueTime", color = Color(0xFFFCA5A5), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Marking done records the completion and cancels the deadline's alarms through
                // AlarmReceiver.markDone before the screen closes.
                Button(
                    onClick = {
                        AlarmReceiver.markDone(this@AlarmActivity, deadlineId)
                        finish()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                    content = AlarmActivitySlots.markDoneButton
                )
                // Passes the whole alarm intent. AlarmReceiver.snooze copies its extras into a new
                // normal reminder five minutes out, while the notification's snooze action uses
                // ten.
                Button(
                    onClick = {
                        AlarmReceiver.snooze(this@AlarmActivity, alarm, 5)
                        finish()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8B5CF6)),
                    content = AlarmActivitySlots.snoozeButton
                )
                // Dismissing neither marks the deadline done nor calls
                // DeadlineAlarmScheduler.cancelDeadline, unlike the mark-done path.
                TextButton(
                    onClick = {
                        NotificationHelper.cancelNotification(this@AlarmActivity, deadlineId.hashCode())
                        finish()
                    },
                    content = AlarmActivitySlots.dismissButton
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        shown.value = intent
    }
}
