package com.example.k_student.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.k_student.data.KAccountService
import com.example.k_student.data.KAuthResult
import com.example.k_student.data.StudentRepository
import com.example.k_student.data.login
import com.example.k_student.data.register
import com.example.k_student.reminder.DeadlineAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Màn hình chào khi chưa đăng nhập: dùng thử với tư cách Khách, hoặc Đăng nhập / Đăng ký K-Account.
 */
@Composable
fun WelcomeScreen(
    repository: StudentRepository,
    kAccountService: KAccountService,
    onLoggedIn: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isRegister by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var school by remember { mutableStateOf("") }
    var major by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var isBusy by remember { mutableStateOf(false) }
    var pendingRestoreId by remember { mutableStateOf<String?>(null) }

    fun onAuthResult(result: KAuthResult) {
        message = result.message
        val profile = result.profile
        if (!result.isSuccess || profile == null) return
        val accountId = kAccountService.getCurrentAccountId() ?: kAccountService.sanitizeId(username)
        repository.saveCurrentKAccountId(accountId)
        repository.restoreAccountScopedData(accountId)
        // Bộ đếm trên K-Cloud chỉ cập nhật khi sao lưu, nên giữ số lớn hơn giữa máy và kết quả
        repository.saveLifetimeCompletedCount(maxOf(repository.getLifetimeCompletedCount(), result.lifetimeCompletedCount))
        // Lần sao lưu gần nhất là của tài khoản này (0 nếu chưa sao lưu lần nào)
        repository.saveLastBackupTime(result.lastBackupTime)
        repository.saveUserProfile(profile.copy(email = profile.username, isGuest = false, isLoggedIn = true))
        DeadlineAlarmScheduler.rescheduleAll(context)
        if (result.cloudBackupAvailable) pendingRestoreId = accountId else onLoggedIn()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🎓 KStudent", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
        Text("Trợ lý học tập: deadline, lịch tuần, GPA và K-Bot AI", fontSize = 14.sp)
        Button(
            onClick = {
                repository.switchToGuestMode()
                DeadlineAlarmScheduler.rescheduleAll(context)
                onLoggedIn()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Dùng ngay với tư cách Khách") }

        Text("— hoặc dùng K-Account —", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !isRegister, onClick = { isRegister = false; message = null }, label = { Text("Đăng nhập") })
            FilterChip(selected = isRegister, onClick = { isRegister = true; message = null }, label = { Text("Đăng ký") })
        }
        OutlinedTextField(username, { username = it }, label = { Text("Tên tài khoản") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it }, label = { Text("Mật khẩu") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        if (isRegister) {
            OutlinedTextField(name, { name = it }, label = { Text("Họ và tên") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(school, { school = it }, label = { Text("Trường") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(major, { major = it }, label = { Text("Ngành") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        OutlinedButton(
            enabled = !isBusy,
            onClick = {
                isBusy = true
                scope.launch(Dispatchers.Main) {
                    onAuthResult(
                        if (isRegister) kAccountService.register(username, password, name, school, major)
                        else kAccountService.login(username, password)
                    )
                    isBusy = false
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isRegister) "Tạo K-Account" else "Đăng nhập K-Account") }
        message?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary) }
    }

    pendingRestoreId?.let { accountId ->
        val syncing = remember { mutableStateOf(false) }
        val lastBackup = remember { mutableLongStateOf(repository.getLastBackupTime()) }
        AlertDialog(
            onDismissRequest = { pendingRestoreId = null; onLoggedIn() },
            title = { Text("☁️ Tìm thấy bản sao lưu") },
            text = { Text("K-Cloud có bản sao lưu dữ liệu của tài khoản này. Khôi phục về máy?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(Dispatchers.Main) {
                        restoreCloudBackup(kAccountService, accountId, repository, context, syncing, lastBackup)
                        DeadlineAlarmScheduler.rescheduleAll(context)
                        pendingRestoreId = null
                        onLoggedIn()
                    }
                }) { Text("Khôi phục") }
            },
            dismissButton = { TextButton(onClick = { pendingRestoreId = null; onLoggedIn() }) { Text("Để sau") } }
        )
    }
}
