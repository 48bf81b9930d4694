/*
 * Builds the account tab: a level card derived from lifetime completions, an editable profile
 * form, cloud backup and restore for signed-in accounts, setting switches, announcement checks, an
 * admin entry and logout. Profile and setting values are copied from StudentRepository into local
 * Compose state on first composition, edited locally and written back through the repository. The
 * parent learns of changes through onProfileChange and onDarkModeChange. Network work runs in
 * coroutines on the main dispatcher, sharing MutableState holders with helper functions so they
 * can update busy flags, backup time and dialog contents. Dialogs are composed after the list,
 * each gated by its own flag or nullable state.
 */
package com.example.k_student.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.k_student.data.KAccountService
import com.example.k_student.data.StudentRepository
import com.example.k_student.data.UniversityRegion
import com.example.k_student.data.UniversityRepository
import com.example.k_student.data.UniversityType
import com.example.k_student.data.publishAnnouncement
import com.example.k_student.model.AppAnnouncement
import com.example.k_student.model.StudentLevel
import com.example.k_student.model.UserProfile
import com.example.k_student.reminder.DeadlineAlarmScheduler
import com.example.k_student.ui.admin.AdminAnnouncementDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tab Tài Khoản: hồ sơ, thẻ cấp độ, sao lưu K-Cloud, cài đặt, thông báo, quản trị và đăng xuất.
 */
@Composable
fun ProfileScreen(
    repository: StudentRepository,
    kAccountService: KAccountService,
    profile: UserProfile,
    modifier: Modifier = Modifier,
    onProfileChange: () -> Unit,
    onDarkModeChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so its coroutines are cancelled when ProfileScreen
    // leaves the composition, for example on a tab switch mid-sync.
    val scope = rememberCoroutineScope()
    // remember has no key here. If a different profile is passed later, these fields keep their
    // current values until the composable leaves the composition.
    var name by remember { mutableStateOf(profile.name) }
    var school by remember { mutableStateOf(profile.school) }
    var major by remember { mutableStateOf(profile.major) }
    var showSchoolPicker by remember { mutableStateOf(false) }
    var showReveal by remember { mutableStateOf(false) }
    var showMilestones by remember { mutableStateOf(false) }
    // Read on every recomposition. A blank id hides the cloud card and is turned into null for the
    // admin check.
    val accountId = repository.getCurrentKAccountId()
    // Kept as MutableState objects rather than delegated vars so they can be handed to the suspend
    // helpers as holders.
    val isSyncingCloud = remember { mutableStateOf(false) }
    val lastBackupTime = remember { mutableLongStateOf(repository.getLastBackupTime()) }
    var notifications by remember { mutableStateOf(repository.isNotificationsEnabled()) }
    var fullScreenAlarm by remember { mutableStateOf(repository.isFullScreenAlarmEnabled()) }
    var morningBriefing by remember { mutableStateOf(repository.isMorningBriefingEnabled()) }
    var darkMode by remember { mutableStateOf(repository.isDarkMode()) }
    // A non-null value shows AnnouncementDialog below; dismissing it sets this back to null.
    val manualAnnouncement = remember { mutableStateOf<AppAnnouncement?>(null) }
    var showPinPrompt by remember { mutableStateOf(false) }
    val adminAnnouncement = remember { mutableStateOf<AppAnnouncement?>(null) }
    val showAdminDialog = remember { mutableStateOf(false) }
    // Not remembered, so it is re-read from the repository whenever this screen recomposes. The
    // level is derived from it the same way.
    val completed = repository.getLifetimeCompletedCount()
    val level = StudentLevel.fromCount(completed)

    // Cancels by id for every deadline the repository currently returns. It is therefore called
    // before any action that clears or replaces the stored list.
    fun cancelAllAlarms() = repository.getDeadlines().forEach { DeadlineAlarmScheduler.cancelDeadline(context, it.id) }

    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            // Clip comes before background and clickable, so both the gradient and the touch
            // ripple follow the rounded shape. The inner padding comes after clickable, so the
            // whole card is tappable. Each gradient entry is turned into a Color.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(level.gradientColors.map(::Color)))
                    .clickable { showReveal = true }.padding(16.dp)
            ) {
                Text("${level.badge} ${level.title}", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                Text(level.metalEditionName, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text("$completed deadline đã hoàn thành • Chạm để xem thẻ VIP", fontSize = 11.sp, color = Color.White)
            }
            TextButton(onClick = { showMilestones = true }) { Text("🏆 Xem các mốc cấp độ") }
        }
        item {
            Card {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Guests are labelled without an id. Otherwise the username is shown, falling
                    // back to the account id when the username is blank.
                    Text(if (profile.isGuest) "👤 Khách" else "👤 K-Account: ${profile.username.ifBlank { accountId }}", fontWeight = FontWeight.Bold)
                    OutlinedTextField(name, { name = it }, label = { Text("Họ tên") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Trường: ${school.ifBlank { "Chưa chọn" }}", modifier = Modifier.weight(1f), fontSize = 13.sp)
                        TextButton(onClick = { showSchoolPicker = true }) { Text("Chọn trường") }
                    }
                    OutlinedTextField(major, { major = it }, label = { Text("Chuyên ngành") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Saves a copy of the incoming profile with only name, school and major
                    // replaced, and trims the typed fields. School is stored exactly as picked.
                    // onProfileChange lets the parent re-read the profile.
                    Button(onClick = {
                        repository.saveUserProfile(profile.copy(name = name.trim(), school = school, major = major.trim()))
                        onProfileChange()
                    }) { Text("Lưu hồ sơ") }
                }
            }
        }
        // The backup card exists only when there is a non-blank account id, which both cloud
        // helpers receive.
        if (accountId.isNotBlank()) {
            item {
                Card {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("☁️ Sao lưu K-Cloud", fontWeight = FontWeight.Bold)
                        // Zero means no backup is recorded. A positive epoch-millis value is shown
                        // as hour:minute day/month/year in the device locale.
                        Text(
                            if (lastBackupTime.longValue > 0) "Lần cuối: " + SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(Date(lastBackupTime.longValue))
                            else "Chưa sao lưu lần nào",
                            fontSize = 12.sp
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both buttons are disabled while isSyncingCloud is true. That holder
                            // is handed to the helpers along with lastBackupTime.
                            Button(enabled = !isSyncingCloud.value, onClick = {
                                // back on the main thread after the cloud call, for the toasts
                                scope.launch(Dispatchers.Main) { syncCloudBackup(repository, kAccountService, accountId, context, isSyncingCloud, lastBackupTime) }
                            }) { Text("Sao lưu") }
                            OutlinedButton(enabled = !isSyncingCloud.value, onClick = {
                                scope.launch(Dispatchers.Main) {
                                    restoreCloudBackup(kAccountService, accountId, repository, context, isSyncingCloud, lastBackupTime)
                                    // Runs after restore returns, in the same coroutine, so alarms
                                    // are rebuilt from whatever list the repository holds after
                                    // restoring.
                                    DeadlineAlarmScheduler.rescheduleAll(context)
                                }
                            }) { Text("Khôi phục") }
                        }
                    }
                }
            }
        }
        item {
            Card {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("⚙️ Cài đặt", fontWeight = FontWeight.Bold)
                    // Enabling stores the flag before rescheduling, so rescheduleAll sees
                    // notifications on. Disabling cancels alarms while they are still allowed,
                    // then stores the flag.
                    SettingRow("Thông báo deadline", notifications) {
                        notifications = it
                        if (it) {
                            repository.setNotificationsEnabled(true)
                            DeadlineAlarmScheduler.rescheduleAll(context)
                        } else {
                            cancelAllAlarms()
                            repository.setNotificationsEnabled(false)
                        }
                    }
                    // The new value is stored first, then every alarm is cancelled and
                    // rescheduled. Existing alarms are rebuilt in the newly chosen style rather
                    // than keeping the old one.
                    SettingRow("Báo động toàn màn hình", fullScreenAlarm) {
                        fullScreenAlarm = it
                        repository.setFullScreenAlarmEnabled(it)
                        cancelAllAlarms()
                        DeadlineAlarmScheduler.rescheduleAll(context)
                    }
                    // Only the on branch calls the scheduler; turning it off just stores the flag
                    // here.
                    SettingRow("Bản tin buổi sáng 7:00", morningBriefing) {
                        morningBriefing = it
                        repository.setMorningBriefingEnabled(it)
                        if (it) DeadlineAlarmScheduler.scheduleMorningBriefing(context)
                    }
                    // Not written to the repository here. The local switch updates at once, and
                    // the value goes up through onDarkModeChange.
                    SettingRow("Chế độ tối", darkMode) {
                        darkMode = it
                        onDarkModeChange(it)
                    }
                    // Alarms are cancelled while the deadlines still exist, then data is reset.
                    // The remembered backup time is zeroed by hand because it is not re-read, and
                    // the parent is told to refresh.
                    TextButton(onClick = {
                        cancelAllAlarms()
                        repository.resetAllData()
                        lastBackupTime.longValue = 0L
                        onProfileChange()
                    }) { Text("🗑️ Xóa toàn bộ dữ liệu học tập", color = Color(0xFFEF4444)) }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The helper receives manualAnnouncement, the holder that gates the announcement
                // dialog composed at the bottom.
                OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { showManualAnnouncement(context, kAccountService, manualAnnouncement) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("📢 Kiểm tra thông báo")
                }
                // The admin button appears only when isAdminAccount accepts the id, or null for a
                // blank id, together with the profile email. Pressing it asks for the PIN before
                // anything loads.
                if (kAccountService.isAdminAccount(accountId.ifBlank { null }, profile.email)) {
                    OutlinedButton(onClick = { showPinPrompt = true }, modifier = Modifier.fillMaxWidth()) { Text("🛠️ Quản trị thông báo") }
                }
                // Alarms are cancelled before the repository logs out, then the service session is
                // cleared and the parent notified.
                Button(onClick = {
                    cancelAllAlarms()
                    repository.logout()
                    kAccountService.clearSession()
                    onProfileChange()
                }, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) { Text("Đăng xuất") }
            }
        }
    }

    // Picking only sets the local school; it is stored only when the profile is saved.
    if (showSchoolPicker) {
        UniversityPickerDialog(onDismiss = { showSchoolPicker = false }, onPick = { school = it; showSchoolPicker = false })
    }
    if (showReveal) VipCardRevealDialog(level, onDismiss = { showReveal = false })
    if (showMilestones) LevelMilestonesDialog(completed, onDismiss = { showMilestones = false })
    manualAnnouncement.value?.let { AnnouncementDialog(it, onDismiss = { manualAnnouncement.value = null }) }
    // On a verified PIN the prompt closes, and loadAdminAnnouncement receives the holders that
    // prefill and open the admin dialog.
    if (showPinPrompt) {
        AdminPinDialog(kAccountService, onDismiss = { showPinPrompt = false }, onVerified = {
            showPinPrompt = false
            scope.launch(Dispatchers.Main) { loadAdminAnnouncement(kAccountService, adminAnnouncement, showAdminDialog) }
        })
    }
    if (showAdminDialog.value) {
        // Publishing and PIN changes go straight to KAccountService. Dismissing only hides the
        // dialog and leaves the loaded announcement in its holder.
        AdminAnnouncementDialog(
            initialAnnouncement = adminAnnouncement.value,
            onPublish = { kAccountService.publishAnnouncement(it) },
            onChangePin = kAccountService::setAdminPin,
            onDismiss = { showAdminDialog.value = false }
        )
    }
}

/**
 * Stateless: the switch shows the caller's value and forwards each toggle, so it moves only when
 * the caller updates its own state.
 */
@Composable
private fun SettingRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun UniversityPickerDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Query and filters live inside the dialog, so they reset to empty text and the ALL entries
    // each time it opens.
    var query by remember { mutableStateOf("") }
    var region by remember { mutableStateOf(UniversityRegion.ALL) }
    var type by remember { mutableStateOf(UniversityType.ALL) }
    // Search reruns on every recomposition with the current query, region and type, so typing or
    // tapping a chip refreshes the results and count.
    val results = UniversityRepository.search(query, region, type)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Đóng") } },
        title = { Text("🏫 Chọn trường") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(query, { query = it }, label = { Text("Tìm tên trường") }, singleLine = true)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(UniversityRegion.entries) { FilterChip(region == it, { region = it }, label = { Text(it.shortLabel) }) }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(UniversityType.entries) { FilterChip(type == it, { type = it }, label = { Text(it.shortLabel) }) }
                }
                Text("${results.size} trường", fontSize = 11.sp)
                LazyColumn(modifier = Modifier.height(260.dp)) {
                    // Only the full name is passed to onPick; the short name is just shown.
                    items(results) { uni ->
                        Text(
                            "${uni.name} (${uni.shortName})",
                            modifier = Modifier.fillMaxWidth().clickable { onPick(uni.name) }.padding(vertical = 6.dp),
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    )
}

@Composable
private fun AdminPinDialog(kAccountService: KAccountService, onDismiss: () -> Unit, onVerified: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    // Set only by a failed verification and cleared on any edit, so the message disappears as soon
    // as the user types again.
    var error by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🔐 Mã PIN quản trị") },
        text = {
            Column {
                OutlinedTextField(pin, { pin = it; error = false }, label = { Text("Nhập mã PIN") }, singleLine = true)
                if (error) Text("Sai mã PIN!", color = Color(0xFFEF4444), fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(onClick = { if (kAccountService.verifyAdminPin(pin)) onVerified() else error = true }) { Text("Xác nhận") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy") } }
    )
}

/**
 * Hộp thoại hiển thị một thông báo hệ thống, kèm nút hành động mở actionUrl khi có actionText.
 */
@Composable
fun AnnouncementDialog(announcement: AppAnnouncement, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The message sits in a scrolling column, so long texts scroll inside the dialog instead of
    // stretching it. The action button is built only when both actionText and actionUrl are
    // non-blank; otherwise only the close button shows.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("📢 ${announcement.title}") },
        text = { Column(modifier = Modifier.verticalScroll(rememberScrollState())) { Text(announcement.message) } },
        confirmButton = {
            if (announcement.actionText.isNotBlank() && announcement.actionUrl.isNotBlank()) {
                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from whatever context
                // LocalContext provides. The dialog is dismissed right after launching.
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(announcement.actionUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    onDismiss()
                }) { Text(announcement.actionText) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Đóng") } }
    )
}
