/*
 * Drives the admin announcement flow through MainActivity. Before each test adminAccount marks a
 * fresh random account name as admin in the "kstudent_kaccount_cache" preferences, signs that
 * account up, waits for the greeting and opens "Tài Khoản", where every later step starts.
 * openEditor scrolls to the admin entry and submits a PIN; publish opens the editor with "301007",
 * fills the composer, sets the dialog's switch and waits for the composer to close. One test
 * follows an announcement through display, its link, dismissal, a manual re-check and withdrawal;
 * the other covers PIN rejection and PIN change.
 */
package com.example.k_student.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.type
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Default screen size: under Robolectric a dialog holding a text field never idles on larger ones
@RunWith(RobolectricTestRunner::class)
class AnnouncementTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Passes once any node contains text as a substring; if none appears within 5 seconds,
     * waitUntil throws and the test fails.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Before
    fun adminAccount() {
        val id = "ad_" + UUID.randomUUID().toString().take(8)
        // The admin role is stored under role_<id> before the account exists, so the sign-up below
        // is for a name already marked admin.
        rule.activity.getSharedPreferences("kstudent_kaccount_cache", Context.MODE_PRIVATE)
            .edit().putString("role_$id", "admin").commit()
        rule.click("Đăng ký")
        rule.type("Tên tài khoản", id)
        rule.type("Mật khẩu", "matkhau123")
        rule.type("Họ và tên", "Quản trị")
        rule.onNodeWithText("Tạo K-Account").performScrollTo().performClick()
        waitFor("Xin chào, Quản trị")
        rule.click("Tài Khoản")
    }

    private fun openEditor(pin: String) {
        // onNode needs exactly one scrollable node; it is scrolled until the admin entry is in
        // view so the click can reach it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("🛠️ Quản trị thông báo"))
        rule.click("🛠️ Quản trị thông báo")
        rule.type("Nhập mã PIN", pin)
        rule.click("Xác nhận")
    }

    private fun publish(title: String, enabled: Boolean) {
        openEditor("301007")
        waitFor("🛠️ Soạn thông báo hệ thống")
        rule.type("Tiêu đề thông báo", title)
        rule.type("Nội dung thông báo", "Hệ thống bảo trì lúc 22h.")
        rule.type("Chữ trên nút hành động", "Xem chi tiết")
        rule.type("Đường dẫn nút hành động", "kstudent.example/news")
        val toggle = rule.onNode(isToggleable() and hasAnyAncestor(isDialog()))
        toggle.performScrollTo()
        // Clicks only on a mismatch: with enabled = false and the switch On, one click turns it
        // Off, while a switch already in the wanted state is left alone.
        val isOn = toggle.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On
        if (isOn != enabled) toggle.performClick()
        rule.click("Phát hành")
        // The composer title vanishing means the dialog closed after publishing.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("🛠️ Soạn thông báo hệ thống").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun publishedAnnouncementReachesTheOpenApp() {
        publish("Bảo trì hệ thống", enabled = true)
        waitFor("📢 Bảo trì hệ thống")
        rule.click("Xem chi tiết")
        // Takes the next Intent started through the application out of Robolectric's queue.
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://kstudent.example/news", opened.action to opened.dataString)
        // dismissed: not shown again, even after a restart
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("📢 Bảo trì hệ thống").assertDoesNotExist()

        rule.click("Tài Khoản")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("📢 Kiểm tra thông báo"))
        rule.click("📢 Kiểm tra thông báo")
        waitFor("📢 Bảo trì hệ thống")
        rule.click("Đóng")

        publish("Sự kiện mới", enabled = true)
        waitFor("📢 Sự kiện mới")
        // Republishing the same title as disabled must take its banner off the screen.
        publish("Sự kiện mới", enabled = false)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("📢 Sự kiện mới").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("📢 Kiểm tra thông báo"))
        rule.click("📢 Kiểm tra thông báo")
        // waitForIdle inside the condition lets the toast be posted; with nothing active, the
        // check is expected to answer with this toast.
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast().startsWith("🎉 Bạn đang dùng phiên bản mới nhất") }
    }

    @Test
    fun adminPin() {
        openEditor("0000")
        rule.onNodeWithText("Sai mã PIN!").assertExists()
        rule.click("Hủy")
        rule.onNodeWithText("🛠️ Soạn thông báo hệ thống").assertDoesNotExist()

        openEditor("301007")
        waitFor("🛠️ Soạn thông báo hệ thống")
        // A 2-character PIN is refused by the 4-character minimum; 2468 then meets it.
        rule.onNodeWithText("Mã PIN mới").performScrollTo()
        rule.type("Mã PIN mới", "12")
        rule.click("Đổi PIN")
        rule.onNodeWithText("❌ PIN cần ít nhất 4 ký tự").assertExists()
        rule.type("Mã PIN mới", "2468")
        rule.click("Đổi PIN")
        rule.onNodeWithText("✅ Đã đổi mã PIN").assertExists()
        rule.click("Hủy")

        openEditor("2468")
        waitFor("🛠️ Soạn thông báo hệ thống")
        rule.click("Hủy")
        // the new PIN replaces the default one, and no other PIN opens the editor
        for (pin in listOf("301007", "888888")) {
            openEditor(pin)
            rule.onNodeWithText("Sai mã PIN!").assertExists()
            rule.click("Hủy")
        }
    }
}
