/*
 * Renders the home tab as one lazily built column: a greeting header whose level comes from the
 * lifetime completion count, a form that builds new Deadline records, and one card per stored
 * deadline. StudentRepository is the source of truth, and the composable only holds snapshot
 * copies in Compose state. Every change is written to the repository first, then reload pulls
 * fresh copies so the list and counter recompose. Each add, complete, reopen or delete is paired
 * with a DeadlineAlarmScheduler call for that deadline's id, so alarms track the stored list.
 * DeadlineCard only draws one row and reports taps back through two callbacks.
 */
package com.example.k_student.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.Deadline
import com.example.k_student.model.Priority
import com.example.k_student.model.StudentLevel
import com.example.k_student.model.UserProfile
import com.example.k_student.reminder.DeadlineAlarmScheduler
import com.example.k_student.ui.theme.PriorityHighColor
import com.example.k_student.ui.theme.PriorityLowColor
import com.example.k_student.ui.theme.PriorityMediumColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab Trang Chủ: danh sách deadline, form thêm mới và nút mở Trợ lý K-Bot AI.
 */
@Composable
fun HomeScreen(repository: StudentRepository, profile: UserProfile, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Initial values are read from the repository only on first composition. remember then keeps
    // them, so later repository writes become visible only after reload() replaces them.
    var deadlines by remember { mutableStateOf(repository.getDeadlines()) }
    var completedCount by remember { mutableIntStateOf(repository.getLifetimeCompletedCount()) }
    var showAiChat by remember { mutableStateOf(false) }

    var title by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    // Defaults the date field to today in day/month/four-digit-year form using the device locale.
    // It is computed once when first remembered, so it does not roll over while the screen stays
    // composed.
    var dueDate by remember { mutableStateOf(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())) }
    var dueTime by remember { mutableStateOf("23:59") }
    var priority by remember { mutableStateOf(Priority.MEDIUM) }
    // Held as text because it backs a text field. It is converted only on save and falls back to
    // 30 when it does not parse: an empty field or "1h" both become 30.
    var reminderMinutes by remember { mutableStateOf("30") }

    // Đọc lại sau khi kho dữ liệu đã được ghi (đánh dấu xong, K-Bot tạo deadline)
    fun reload() {
        deadlines = repository.getDeadlines()
        completedCount = repository.getLifetimeCompletedCount()
    }

    // Danh sách mới dựng từ kho dữ liệu, giữ những gì thông báo hay màn hình báo động đã ghi
    fun update(list: List<Deadline>) {
        repository.saveDeadlines(list)
        reload()
    }

    // Recomputed on every recomposition from completedCount, so the header badge, title and colour
    // follow completions and reopens once reload runs.
    val level = StudentLevel.fromCount(completedCount)
    // Captured once per composition and shared by every card, so all urgency texts in one pass use
    // the same instant. They refresh only when something recomposes the screen.
    val now = System.currentTimeMillis()

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Xin chào, ${profile.name} 👋", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text("${level.badge} ${level.title} • $completedCount deadline đã xong", fontSize = 13.sp, color = Color(level.primaryColorHex))
                }
                // Only flips the flag. The dialog is composed outside the LazyColumn at the end of
                // this function.
                Button(onClick = { showAiChat = true }) { Text("🤖 K-Bot AI") }
            }
        }
        item {
            Card {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("➕ Thêm Deadline", fontWeight = FontWeight.Bold)
                    OutlinedTextField(title, { title = it }, label = { Text("Tên bài / công việc") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(subject, { subject = it }, label = { Text("Môn học") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(dueDate, { dueDate = it }, label = { Text("Ngày nộp") }, singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(dueTime, { dueTime = it }, label = { Text("Giờ nộp") }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Priority.entries.forEach { p ->
                            FilterChip(selected = priority == p, onClick = { priority = p }, label = { Text(p.label) })
                        }
                        OutlinedTextField(
                            reminderMinutes, { reminderMinutes = it }, label = { Text("Nhắc trước (phút)") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f)
                        )
                    }
                    // Fields are read at click time and only the title is checked; date and time
                    // are trimmed but not parsed. The id is the current epoch milliseconds as a
                    // string. The deadline is stored before its alarm is scheduled. Only title and
                    // subject are cleared, so the next entry reuses date, time, priority and
                    // reminder minutes.
                    Button(onClick = {
                        // Tên trống thì không thêm gì
                        if (title.isBlank()) return@Button
                        val deadline = Deadline(
                            id = System.currentTimeMillis().toString(),
                            title = title.trim(),
                            subject = subject.trim(),
                            dueDate = dueDate.trim(),
                            dueTime = dueTime.trim(),
                            priority = priority,
                            reminderMinutesBefore = reminderMinutes.toIntOrNull() ?: 30
                        )
                        update(repository.getDeadlines() + deadline)
                        DeadlineAlarmScheduler.scheduleDeadline(context, deadline)
                        title = ""
                        subject = ""
                    }) { Text("Lưu Deadline") }
                }
            }
        }
        // The header and form items are always emitted, so this message appears below the form
        // rather than replacing it.
        if (deadlines.isEmpty()) {
            item { Text("Chưa có deadline nào. Thêm mới hoặc nhờ K-Bot tạo giúp nhé! ✨", color = Color(0xFF64748B)) }
        }
        // Keyed by id so Compose keeps each card's identity when rows are removed or reopened.
        // Each status is evaluated against the shared now.
        items(deadlines, key = { it.id }) { deadline ->
            DeadlineCard(
                deadline = deadline,
                status = TimelineHelper.evaluateStatus(deadline, now),
                onToggle = {
                    if (!deadline.isCompleted) {
                        // Completion goes through the repository's mark-by-id call, and the alarm
                        // for that id is cancelled. The reload afterwards re-reads both the list
                        // and the lifetime counter.
                        repository.markDeadlineCompletedById(deadline.id)
                        DeadlineAlarmScheduler.cancelDeadline(context, deadline.id)
                        reload()
                    } else {
                        // Reopening copies the deadline with isCompleted false and lowers the
                        // lifetime counter. It then swaps the copy in by id within a fresh
                        // repository read and reschedules its alarm. The decrement comes before
                        // update so the reload inside update picks up the lowered count.
                        val reopened = deadline.copy(isCompleted = false)
                        repository.decrementLifetimeCompletedCount()
                        update(repository.getDeadlines().map { if (it.id == deadline.id) reopened else it })
                        DeadlineAlarmScheduler.scheduleDeadline(context, reopened)
                    }
                },
                onDelete = {
                    DeadlineAlarmScheduler.cancelDeadline(context, deadline.id)
                    update(repository.getDeadlines().filter { it.id != deadline.id })
                }
            )
        }
    }

    // Composed after the list so it draws on top. The dialog is handed the repository, and its
    // onDeadlineCreated here only refreshes the snapshots.
    if (showAiChat) {
        AiChatDialog(repository, onDismiss = { showAiChat = false }, onDeadlineCreated = { reload() })
    }
}

/**
 * Stateless row for one deadline. The checkbox ignores the new checked value and just calls
 * onToggle, so its tick changes only after the parent reloads a changed deadline. The when over
 * priority is an exhaustive expression, so a new Priority entry must be mapped here to compile.
 * The urgency line uses the high-priority colour whenever status.isApproaching, whatever the
 * deadline's own priority.
 */
@Composable
private fun DeadlineCard(deadline: Deadline, status: DeadlineTimeStatus, onToggle: () -> Unit, onDelete: () -> Unit) {
    val priorityColor = when (deadline.priority) {
        Priority.HIGH -> PriorityHighColor
        Priority.MEDIUM -> PriorityMediumColor
        Priority.LOW -> PriorityLowColor
    }
    Card(shape = RoundedCornerShape(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = deadline.isCompleted, onCheckedChange = { onToggle() })
            Surface(shape = CircleShape, color = priorityColor, modifier = Modifier.size(10.dp)) {}
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(deadline.title, fontWeight = FontWeight.Bold)
                Text("${deadline.subject} • ${deadline.dueDate} ${deadline.dueTime}", fontSize = 12.sp, color = Color(0xFF64748B))
                Text(
                    status.urgencyText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = if (status.isApproaching) PriorityHighColor else MaterialTheme.colorScheme.primary
                )
            }
            // The title in contentDescription lets screen readers tell each row's delete button
            // apart.
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Xóa ${deadline.title}") }
        }
    }
}
