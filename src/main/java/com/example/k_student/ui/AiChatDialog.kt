/*
 * Runs a chat with the AI service under a daily question limit kept in SharedPreferences. send
 * counts the question, snapshots the earlier messages as history and calls the service in a
 * coroutine. If the reply holds a DEADLINE_JSON block, the first block becomes a Deadline that is
 * saved, scheduled and passed to onDeadlineCreated. The reply is then shown with every block
 * stripped. ChatBubble draws one message and adds a confirmation line when a deadline came with
 * it, and parseDeadline turns the JSON into a Deadline or null.
 */
package com.example.k_student.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.k_student.ai.GeminiAiService
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.ChatMessage
import com.example.k_student.model.Deadline
import com.example.k_student.model.MessageSender
import com.example.k_student.model.Priority
import com.example.k_student.reminder.DeadlineAlarmScheduler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Checked both by send and by the send button's enabled state; the quota notice text does not read
 * it.
 */
private const val DAILY_AI_QUESTIONS = 10
/**
 * DOT_MATCHES_ALL lets the JSON span lines, and the lazy .*? stops at the first closing tag, so
 * for [[DEADLINE_JSON]]{...}[[/DEADLINE_JSON]] group 1 is {...}.
 */
private val DEADLINE_BLOCK = Regex("""\[\[DEADLINE_JSON]](.*?)\[\[/DEADLINE_JSON]]""", RegexOption.DOT_MATCHES_ALL)

/**
 * Hộp thoại trò chuyện với Trợ lý K-Bot AI. Câu trả lời có khối [[DEADLINE_JSON]] sẽ tạo deadline đó.
 */
@Composable
fun AiChatDialog(
    repository: StudentRepository,
    onDismiss: () -> Unit,
    onDeadlineCreated: (Deadline) -> Unit
) {
    val aiService = remember { GeminiAiService() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keeps the day string under day and that day's question count under count.
    val quota = remember { context.getSharedPreferences("kstudent_ai_quota", Context.MODE_PRIVATE) }
    // Computed once when the dialog enters composition and kept for as long as it stays open.
    val today = remember { SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) }
    // Lượt hỏi trong ngày; sang ngày mới đếm lại từ 0
    var usedToday by remember { mutableIntStateOf(if (quota.getString("day", "") == today) quota.getInt("count", 0) else 0) }
    // The greeting guarantees at least one message, so the scroll index below never drops under 0;
    // it is also sent as part of the history.
    val messages = remember {
        mutableStateListOf(
            ChatMessage(
                sender = MessageSender.BOT,
                text = "Xin chào bạn! Mình là K-Bot 🤖. Cho mình biết bài gì, môn nào, hạn ngày nào và mấy giờ, mình tạo deadline giúp bạn nhé!"
            )
        )
    }
    var input by remember { mutableStateOf("") }
    var isTyping by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Tin nhắn mới (hoặc dòng K-Bot đang gõ) luôn cuộn vào tầm nhìn
    LaunchedEffect(messages.size, isTyping) {
        // While typing, index messages.size is the typing row appended after the messages;
        // otherwise it is the last message.
        listState.animateScrollToItem(if (isTyping) messages.size else messages.size - 1)
    }

    fun send() {
        val question = input.trim()
        // isTyping blocks a second request while one is running.
        if (question.isBlank() || isTyping || usedToday >= DAILY_AI_QUESTIONS) return
        // Counted and saved before the request, so a turn is used even when the reply brings
        // nothing.
        usedToday += 1
        quota.edit().putString("day", today).putInt("count", usedToday).apply()
        // Built before the question is added, so the question goes only in the second argument and
        // is not repeated in the history.
        val history = messages.map { (if (it.sender == MessageSender.USER) "User" else "K-Bot") to it.text }
        messages.add(ChatMessage(sender = MessageSender.USER, text = question))
        input = ""
        isTyping = true
        // rememberCoroutineScope cancels this work when the dialog leaves composition, which drops
        // an unfinished reply.
        scope.launch {
            val reply = aiService.sendMessage(history, question)
            // A block that fails to parse yields null; the reply is still shown, just with no
            // deadline.
            val created = DEADLINE_BLOCK.find(reply)?.let { parseDeadline(it.groupValues[1]) }
            if (created != null) {
                // Appends to the full stored list and saves it back before scheduling, so the
                // deadline is already in storage when its alarms are set.
                repository.saveDeadlines(repository.getDeadlines() + created)
                DeadlineAlarmScheduler.scheduleDeadline(context, created)
                onDeadlineCreated(created)
            }
            messages.add(ChatMessage(sender = MessageSender.BOT, text = DEADLINE_BLOCK.replace(reply, "").trim(), createdDeadline = created))
            isTyping = false
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFF8FAFC)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🤖 Trợ Lý K-Bot AI", modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, color = Color(0xFF0F172A))
                    Surface(shape = RoundedCornerShape(50), color = Color(0xFF8B5CF6)) {
                        IconButton(onClick = onDismiss, content = AiChatDialogSlots.closeIcon)
                    }
                }
                LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().height(360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(messages.size) { index -> ChatBubble(messages[index]) }
                    // Emitted after the message items, which matches the messages.size index the
                    // scroll effect targets.
                    if (isTyping) item(content = AiChatDialogSlots.typingRow)
                }
                if (usedToday >= DAILY_AI_QUESTIONS) {
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFFEE2E2), content = AiChatDialogSlots.quotaUsedUpNotice)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = AiChatDialogSlots.inputPlaceholder,
                        trailingIcon = if (input.isNotEmpty()) {
                            { IconButton(onClick = { input = "" }, content = AiChatDialogSlots.clearInputIcon) }
                        } else null
                    )
                    Button(onClick = { send() }, enabled = !isTyping && usedToday < DAILY_AI_QUESTIONS) { Text(if (isTyping) "..." else "Gửi") }
                }
            }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage) {
    val isUser = message.sender == MessageSender.USER
    // User messages align right and bot messages align left.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        Surface(shape = RoundedCornerShape(14.dp), color = if (isUser) Color(0xFF8B5CF6) else Color.White) {
            Column(modifier = Modifier.padding(10.dp)) {
                Text(message.text, color = if (isUser) Color.White else Color(0xFF0F172A), fontSize = 13.sp)
                message.createdDeadline?.let {
                    Text("✅ Đã tạo deadline: ${it.title} (${it.dueDate} ${it.dueTime})", color = Color(0xFF10B981), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Khối JSON theo đúng mẫu trong lời nhắc của GeminiAiService; JSON hỏng thì không tạo gì
private fun parseDeadline(json: String): Deadline? = try {
    // getString makes title required: without it JSONObject throws and the catch returns null,
    // while the other fields default to empty strings.
    val obj = JSONObject(json.trim())
    Deadline(
        id = UUID.randomUUID().toString(),
        title = obj.getString("title"),
        subject = obj.optString("subject", ""),
        dueDate = obj.optString("dueDate", ""),
        dueTime = obj.optString("dueTime", ""),
        priority = Priority.entries.find { it.name == obj.optString("priority").uppercase() } ?: Priority.MEDIUM
    )
} catch (e: Exception) {
    null
}
