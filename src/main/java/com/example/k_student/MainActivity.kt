/*
 * Starts the app. onCreate creates the notification channels, asks once for notification
 * permission on Android 13 and later, and has DeadlineAlarmScheduler rebuild the deadline alarms.
 * It then builds one StudentRepository and one KAccountService and hands both to KStudentApp. The
 * selected tab lives on the activity, so onNewIntent can change it from outside composition while
 * KStudentApp reads and writes the same MutableState. KStudentApp shows nothing but the welcome
 * screen until the stored profile is logged in, and it lays an announcement dialog over whichever
 * screen is showing.
 */
package com.example.k_student

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.k_student.data.KAccountService
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.AppAnnouncement
import com.example.k_student.reminder.DeadlineAlarmScheduler
import com.example.k_student.reminder.NotificationHelper
import com.example.k_student.ui.AnnouncementDialog
import com.example.k_student.ui.GpaScreen
import com.example.k_student.ui.HomeScreen
import com.example.k_student.ui.ListenerDisposable
import com.example.k_student.ui.NavigationTab
import com.example.k_student.ui.ProfileScreen
import com.example.k_student.ui.WelcomeScreen
import com.example.k_student.ui.WeeklyScreen
import com.example.k_student.ui.theme.KStudentTheme

class MainActivity : ComponentActivity() {

    /**
     * Held by the activity rather than remembered in composition, so onNewIntent and the bottom
     * bar both write one shared value that every recomposition reads.
     */
    private val selectedTab = mutableStateOf(NavigationTab.HOME)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.createNotificationChannels(this)
        // Android 13+ chỉ hiện thông báo nhắc hạn và bản tin khi người dùng cho phép
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        DeadlineAlarmScheduler.rescheduleAll(this)
        val repository = StudentRepository(this)
        val kAccountService = KAccountService(this)

        setContent {
            // remember reads the stored setting only on first composition. Later changes must go
            // through the callback below, which saves the value first and then flips this state so
            // the theme recomposes.
            var darkMode by remember { mutableStateOf(repository.isDarkMode()) }
            KStudentTheme(darkTheme = darkMode) {
                KStudentApp(repository, kAccountService, selectedTab, onDarkModeChange = {
                    repository.setDarkMode(it)
                    darkMode = it
                })
            }
        }
    }

    // Bấm vào thông báo deadline (navigate_to = home) đưa về tab Trang Chủ
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the exact extra value home switches tabs; any other new intent leaves the current
        // tab alone.
        if (intent.getStringExtra("navigate_to") == "home") selectedTab.value = NavigationTab.HOME
    }
}

@Composable
fun KStudentApp(
    repository: StudentRepository,
    kAccountService: KAccountService,
    selectedTab: MutableState<NavigationTab>,
    onDarkModeChange: (Boolean) -> Unit
) {
    // A snapshot of the stored profile that is re-read only in the login and profile-change
    // callbacks, so other writes to the repository do not show until one of those runs.
    var profile by remember { mutableStateOf(repository.getUserProfile()) }
    var liveAnnouncement by remember { mutableStateOf<AppAnnouncement?>(null) }
    var dismissedId by remember { mutableStateOf(repository.getLastDismissedAnnouncementId()) }

    // Thông báo hệ thống mới nhất, cập nhật trực tiếp từ K-Cloud
    DisposableEffect(Unit) {
        // Keyed on Unit, the listener is registered once while KStudentApp stays composed and is
        // removed through ListenerDisposable when it leaves; each update, null included, replaces
        // liveAnnouncement.
        ListenerDisposable(kAccountService.observeLatestAnnouncement { liveAnnouncement = it })
    }

    if (!profile.isLoggedIn) {
        WelcomeScreen(repository, kAccountService, onLoggedIn = {
            profile = repository.getUserProfile()
            selectedTab.value = NavigationTab.HOME
        })
    } else {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    NavigationTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab.value == tab,
                            onClick = { selectedTab.value = tab },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.title) }
                        )
                    }
                }
            }
        ) { padding ->
            val modifier = Modifier.padding(padding)
            when (selectedTab.value) {
                NavigationTab.HOME -> HomeScreen(repository, profile, modifier)
                NavigationTab.WEEKLY -> WeeklyScreen(repository, modifier)
                NavigationTab.GPA -> GpaScreen(repository, modifier)
                // onProfileChange re-reads the stored profile, so if it now reports not logged in,
                // the check above switches to the welcome screen.
                NavigationTab.PROFILE -> ProfileScreen(
                    repository, kAccountService, profile, modifier,
                    onProfileChange = { profile = repository.getUserProfile() },
                    onDarkModeChange = onDarkModeChange
                )
            }
        }
    }

    // Placed after both branches, so the dialog can cover the welcome screen too. If the latest id
    // is a2 and the saved dismissed id is a1, the dialog shows; dismissing saves a2, which hides
    // it until a different id arrives.
    liveAnnouncement?.takeIf { it.id != dismissedId }?.let { announcement ->
        AnnouncementDialog(announcement, onDismiss = {
            repository.saveDismissedAnnouncementId(announcement.id)
            dismissedId = announcement.id
        })
    }
}
