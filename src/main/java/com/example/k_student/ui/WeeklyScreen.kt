package com.example.k_student.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.WeeklyTask
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

// Bảy ngày của tuần này, từ Thứ Hai (T2) đến Chủ Nhật (CN)
fun currentWeekDays(): List<DayItem> {
    val today = Calendar.getInstance()
    val cal = (today.clone() as Calendar).apply {
        add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
    }
    val fullFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    return List(7) { index ->
        val item = DayItem(
            dayName = if (index == 6) "CN" else "T${index + 2}",
            dateNum = cal.get(Calendar.DAY_OF_MONTH).toString(),
            fullDate = fullFormat.format(cal.time),
            isToday = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        )
        cal.add(Calendar.DAY_OF_YEAR, 1)
        item
    }
}

/**
 * Tab Lịch Tuần: dải ngày của tuần này, các buổi học của ngày đang chọn và nhập lịch từ Portal trường.
 */
@Composable
fun WeeklyScreen(repository: StudentRepository, modifier: Modifier = Modifier) {
    val days = remember { currentWeekDays() }
    var selectedDay by remember { mutableStateOf(days.first { it.isToday }.dayName) }
    var tasks by remember { mutableStateOf(repository.getWeeklyTasks()) }
    var showPortal by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var timeSlot by remember { mutableStateOf("") }

    fun update(list: List<WeeklyTask>) {
        repository.saveWeeklyTasks(list)
        tasks = repository.getWeeklyTasks()
    }

    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📅 Lịch Tuần", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                OutlinedButton(onClick = { showPortal = true }) { Text("🌐 Nhập từ Portal") }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                days.forEach { day ->
                    val selected = day.dayName == selectedDay
                    Surface(
                        modifier = Modifier.weight(1f).clickable { selectedDay = day.dayName },
                        shape = RoundedCornerShape(12.dp),
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer
                    ) {
                        Column(modifier = Modifier.padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            val textColor = if (selected) Color.White else MaterialTheme.colorScheme.onPrimaryContainer
                            Text(day.dayName, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(day.dateNum, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                            if (day.isToday) Text("Hôm nay", color = textColor, fontSize = 8.sp)
                        }
                    }
                }
            }
        }
        item { Text("Ngày ${days.first { it.dayName == selectedDay }.fullDate}", fontSize = 13.sp, color = Color(0xFF64748B)) }
        val dayTasks = tasks.filter { it.dayOfWeek == selectedDay }
        if (dayTasks.isEmpty()) {
            item { Text("Không có buổi học nào trong ngày này 🎉", color = Color(0xFF64748B)) }
        }
        items(dayTasks, key = { it.id }) { task ->
            Card {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = task.isCompleted, onCheckedChange = { checked ->
                        update(tasks.map { if (it.id == task.id) it.copy(isCompleted = checked) else it })
                    })
                    Column(modifier = Modifier.weight(1f)) {
                        Text(task.title, fontWeight = FontWeight.Bold)
                        Text("${task.subject} • ${task.timeSlot}", fontSize = 12.sp, color = Color(0xFF64748B))
                    }
                    IconButton(onClick = { update(tasks.filter { it.id != task.id }) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Xóa ${task.title}")
                    }
                }
            }
        }
        item {
            Card {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("➕ Thêm buổi học vào $selectedDay", fontWeight = FontWeight.Bold)
                    OutlinedTextField(title, { title = it }, label = { Text("Tên môn / buổi học") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(subject, { subject = it }, label = { Text("Phòng / ghi chú") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(timeSlot, { timeSlot = it }, label = { Text("Tiết / giờ học") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Button(onClick = {
                        // Tên trống thì không thêm gì, giữ nguyên phòng và tiết đã nhập
                        if (title.isBlank()) return@Button
                        update(tasks + WeeklyTask(UUID.randomUUID().toString(), title.trim(), subject.trim(), timeSlot.trim(), selectedDay))
                        title = ""
                        subject = ""
                        timeSlot = ""
                    }) { Text("Lưu buổi học") }
                }
            }
        }
    }

    if (showPortal) {
        UthPortalSyncDialog(
            onDismiss = { showPortal = false },
            onTasksImported = { imported -> update(tasks + imported) }
        )
    }
}
