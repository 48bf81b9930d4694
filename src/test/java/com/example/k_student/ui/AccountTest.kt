/*
 * These tests drive MainActivity's Compose screens through the shared click and type helpers, on a
 * tall screen so most forms fit without scrolling. Registration and login go through
 * FirebaseFirestore, and results show up asynchronously, which is why waitFor polls for text. The
 * flows checked are data kept per account, refused registrations and offline login, backup, wipe
 * and restore, settings switches that cancel or rebook alarms, and the school picker with
 * UniversityRepository.search.
 */
package com.example.k_student.ui

import android.app.AlarmManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.data.StudentRepository
import com.example.k_student.data.UniversityRegion
import com.example.k_student.data.UniversityRepository
import com.example.k_student.data.UniversityType
import com.example.k_student.type
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AccountTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // the in-memory cloud lives as long as the test JVM, so each account gets a new name
    private fun newName() = "sv_" + UUID.randomUUID().toString().take(8)

    /**
     * This is a getter, so each use builds a repository on the current activity and reads whatever
     * the app has written so far.
     */
    private val repo get() = StudentRepository(rule.activity)

    /**
     * This polls for up to five seconds for any node containing the text, because cloud calls
     * finish off the UI thread.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun register(username: String, password: String = "matkhau123", name: String = "Sinh viên $username") {
        rule.click("Đăng ký")
        rule.type("Tên tài khoản", username)
        rule.type("Mật khẩu", password)
        rule.type("Họ và tên", name)
        rule.type("Trường", "UTH")
        rule.click("Tạo K-Account")
    }

    private fun login(username: String, password: String = "matkhau123") {
        rule.click("Đăng nhập")
        rule.type("Tên tài khoản", username)
        rule.type("Mật khẩu", password)
        rule.click("Đăng nhập K-Account")
    }

    private fun addDeadline(title: String) {
        rule.type("Tên bài / công việc", title)
        rule.click("Lưu Deadline")
    }

    private fun logout() {
        rule.click("Tài Khoản")
        rule.click("Đăng xuất")
        waitFor("Dùng ngay với tư cách Khách")
    }

    @Test
    fun eachAccountKeepsItsOwnData() {
        val an = newName()
        register(an, name = "An")
        waitFor("Xin chào, An 👋")
        addDeadline("Bài tập lớn OOP")
        logout()

        register(newName(), name = "Bình")
        waitFor("Xin chào, Bình 👋")
        // The second account must not see An's deadline.
        rule.onNodeWithText("Bài tập lớn OOP").assertDoesNotExist()
        logout()

        login(an)
        waitFor("Xin chào, An 👋")
        rule.onNodeWithText("Bài tập lớn OOP").assertExists()
        // The stored account id equals the name as typed. newName gives lowercase hex with no
        // spaces, so trimming or lowercasing would not change it.
        assertEquals(an, repo.getCurrentKAccountId())
    }

    @Test
    fun refusedRegistrationsAndOfflineLogin() {
        val taken = newName()
        register(taken)
        waitFor("Xin chào")
        logout()

        // A second registration under a name that is taken must be refused with that name in the
        // message.
        register(taken)
        waitFor("Tên tài khoản '$taken' đã tồn tại! Vui lòng chọn tên khác.")
        register(newName(), password = "123")
        waitFor("Mật khẩu phải có ít nhất 6 ký tự!")

        // With the network off, a wrong password must still fail and leave the guest option, while
        // the right one logs in. The finally block turns the network back on so later tests reach
        // the cloud.
        FirebaseFirestore.getInstance().disableNetwork()
        try {
            login(taken, "saimatkhau")
            waitFor("Lỗi đăng nhập")
            rule.onNodeWithText("Dùng ngay với tư cách Khách").assertExists()
            login(taken)
            waitFor("Xin chào, Sinh viên $taken 👋")
        } finally {
            FirebaseFirestore.getInstance().enableNetwork()
        }
    }

    @Test
    fun backupResetAndRestore() {
        val user = newName()
        register(user)
        waitFor("Xin chào")
        addDeadline("Thi cuối kỳ")
        rule.click("Tài Khoản")
        rule.onNodeWithText("Chưa sao lưu lần nào").assertExists()
        rule.click("Sao lưu")
        waitFor("Lần cuối: ")

        rule.click("🗑️ Xóa toàn bộ dữ liệu học tập")
        // The wipe is synchronous, so the repository is empty right away. Restore is asynchronous,
        // so the test waits on the repository.
        assertTrue(repo.getDeadlines().isEmpty())
        rule.click("Khôi phục")
        rule.waitUntil(5_000) { repo.getDeadlines().isNotEmpty() }
        assertEquals("Thi cuối kỳ", repo.getDeadlines().single().title)

        // a log-in that finds a cloud backup offers to restore it
        rule.click("🗑️ Xóa toàn bộ dữ liệu học tập")
        logout()
        login(user)
        waitFor("☁️ Tìm thấy bản sao lưu")
        rule.click("Khôi phục")
        waitFor("Thi cuối kỳ")
    }

    @Test
    fun lastBackupTimeFollowsTheAccount() {
        val an = newName()
        register(an)
        waitFor("Xin chào")
        rule.click("Tài Khoản")
        rule.click("Sao lưu")
        waitFor("Lần cuối: ")
        logout()

        register(newName())
        waitFor("Xin chào")
        rule.click("Tài Khoản")
        // A new account must start with no backup time even after another account backed up.
        rule.onNodeWithText("Chưa sao lưu lần nào").assertExists()
        logout()

        login(an)
        waitFor("☁️ Tìm thấy bản sao lưu")
        // Declining the restore offer must still show An's last backup time.
        rule.click("Để sau")
        rule.click("Tài Khoản")
        rule.onNodeWithText("Lần cuối: ", substring = true).assertExists()
    }

    @Test
    fun settingsChangeWhatTheyName() {
        rule.click("Dùng ngay với tư cách Khách")
        // A guest deadline for tomorrow marked "Gấp" books four alarms.
        rule.type("Tên bài / công việc", "Báo cáo")
        rule.type("Ngày nộp", "Ngày mai")
        rule.onNodeWithText("Gấp").performClick()
        rule.click("Lưu Deadline")
        val alarmManager = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        fun actions() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }
        assertEquals(4, actions().size)   // due, early, 15-minute alarm, morning briefing
        rule.click("Tài Khoản")
        // notifications, full-screen alarm, morning briefing, dark mode
        fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

        // Turning off the second switch removes the 15-minute alarm action. Turning off the first
        // leaves only the briefing. Turning the first back on rebooks three, because the second is
        // still off.
        switch(1).performClick()
        assertTrue("com.example.k_student.TRIGGER_ALARM" !in actions())
        switch(0).performClick()
        assertEquals(listOf("com.example.k_student.TRIGGER_MORNING_BRIEF"), actions())
        switch(0).performClick()
        assertEquals(3, actions().size)

        alarmManager.scheduledAlarms.clear()
        switch(2).performClick()
        assertTrue(!repo.isMorningBriefingEnabled())
        switch(2).performClick()
        assertTrue("com.example.k_student.TRIGGER_MORNING_BRIEF" in actions())

        switch(3).performClick()
        // Dark mode is read back from the repository, not from the screen.
        assertTrue(repo.isDarkMode())
    }

    // the default small screen: under Robolectric a dialog holding a text field never idles on larger ones
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun profilePicksTheSchoolFromTheSearch() {
        rule.click("Dùng ngay với tư cách Khách")
        rule.click("Tài Khoản")
        // On this small screen the school button and the save button lie below the fold, so the
        // scrollable node is scrolled to each before clicking.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Chọn trường"))
        rule.click("Chọn trường")
        // An unaccented query plus the Hà Nội filter must narrow the list to a single school.
        rule.type("Tìm tên trường", "bach khoa")
        rule.click("Hà Nội")
        rule.onNodeWithText("1 trường").assertExists()
        rule.click("Đại học Bách khoa Hà Nội (HUST)")
        rule.onNodeWithText("Trường: Đại học Bách khoa Hà Nội").assertExists()
        rule.type("Họ tên", "Chi")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Lưu hồ sơ"))
        rule.click("Lưu hồ sơ")
        // a guest keeps no school: the repository stores it only for accounts
        assertEquals("Chi", repo.getUserProfile().name)
    }

    @Test
    fun universitySearchNarrowsByTextRegionAndType() {
        // Search trims the text and ignores case and diacritics, so "  Bách Khoa " and "bach khoa"
        // both match.
        val bachKhoa = UniversityRepository.search("  Bách Khoa ").map { it.shortName }
        assertTrue(bachKhoa.containsAll(listOf("HCMUT", "HUST")))
        // The region filter leaves only HUST out of the two schools found.
        assertEquals(listOf("HUST"), UniversityRepository.search("bach khoa", UniversityRegion.HANOI).map { it.shortName })
        // Empty text with a type filter returns only that type, and text with no match returns an
        // empty list.
        assertTrue(UniversityRepository.search("", type = UniversityType.INTERNATIONAL).all { it.type == UniversityType.INTERNATIONAL })
        assertTrue(UniversityRepository.search("đại học").isNotEmpty())
        assertTrue(UniversityRepository.search("xyz không có").isEmpty())
    }
}
