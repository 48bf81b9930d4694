package com.example.k_student.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.example.k_student.model.AppAnnouncement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val ANNOUNCEMENT_TYPES = listOf("NOTICE", "UPDATE", "EVENT", "WARNING")

/**
 * The editor's fields as an AppAnnouncement. forcePublish drops the old id and stamps the current
 * time, so the publish becomes the newest announcement and reaches users who dismissed the old one.
 */
internal fun buildCurrentAnnouncement(
    initialAnnouncement: AppAnnouncement?,
    title: MutableState<String>,
    message: MutableState<String>,
    selectedType: MutableState<String>,
    actionText: MutableState<String>,
    actionUrl: MutableState<String>,
    isEnabled: MutableState<Boolean>,
    forcePublish: Boolean
): AppAnnouncement = AppAnnouncement(
    id = if (forcePublish) "" else initialAnnouncement?.id.orEmpty(),
    title = title.value,
    message = message.value,
    type = selectedType.value,
    actionText = actionText.value,
    actionUrl = actionUrl.value,
    enabled = isEnabled.value,
    updatedAt = if (forcePublish) System.currentTimeMillis() else initialAnnouncement?.updatedAt ?: 0L
)

/**
 * Trình soạn thông báo hệ thống cho quản trị viên, kèm ô đổi mã PIN quản trị.
 */
@Composable
fun AdminAnnouncementDialog(
    initialAnnouncement: AppAnnouncement?,
    onPublish: suspend (AppAnnouncement) -> Result<Unit>,
    onChangePin: (String) -> Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(initialAnnouncement?.title.orEmpty()) }
    val message = remember { mutableStateOf(initialAnnouncement?.message.orEmpty()) }
    val selectedType = remember { mutableStateOf(initialAnnouncement?.type ?: "NOTICE") }
    val actionText = remember { mutableStateOf(initialAnnouncement?.actionText.orEmpty()) }
    val actionUrl = remember { mutableStateOf(initialAnnouncement?.actionUrl.orEmpty()) }
    val isEnabled = remember { mutableStateOf(initialAnnouncement?.enabled ?: true) }
    val isPublishing = remember { mutableStateOf(false) }
    var newPin by remember { mutableStateOf("") }
    var pinMessage by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🛠️ Soạn thông báo hệ thống") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Tiêu đề thông báo") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(message.value, { message.value = it }, label = { Text("Nội dung thông báo") }, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    ANNOUNCEMENT_TYPES.forEach { type ->
                        FilterChip(selectedType.value == type, { selectedType.value = type }, label = { Text(type, fontSize = 10.sp) })
                    }
                }
                OutlinedTextField(actionText.value, { actionText.value = it }, label = { Text("Chữ trên nút hành động") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(actionUrl.value, { actionUrl.value = it }, label = { Text("Đường dẫn nút hành động") }, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Phát sóng thông báo", modifier = Modifier.weight(1f))
                    Switch(checked = isEnabled.value, onCheckedChange = { isEnabled.value = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(newPin, { newPin = it }, label = { Text("Mã PIN mới") }, singleLine = true, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        pinMessage = if (onChangePin(newPin)) "✅ Đã đổi mã PIN" else "❌ PIN cần ít nhất 4 ký tự"
                    }) { Text("Đổi PIN") }
                }
                if (pinMessage.isNotEmpty()) Text(pinMessage, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = !isPublishing.value, onClick = {
                isPublishing.value = true
                scope.launch(Dispatchers.Main) {
                    publishAnnouncement(
                        onPublish, context, onDismiss, initialAnnouncement,
                        title, message, selectedType, actionText, actionUrl, isEnabled, isPublishing
                    )
                }
            }) { Text(if (isPublishing.value) "Đang phát hành..." else "Phát hành") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy") } }
    )
}
