/*
 * Runs the weekly timetable as a guest. One test checks the seven day tabs, today's marker and a
 * class added to T3. The other imports the sample schedule first and then data pushed straight
 * into the portal dialog's JavaScript bridge. portalBridge finds that bridge by searching the
 * latest dialog's view tree for the WebView and asking Robolectric's shadow for the object
 * registered as PortalBridge.
 */
package com.example.k_student.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.data.StudentRepository
import com.example.k_student.type
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Default screen size: under Robolectric a dialog holding a text field never idles on larger ones
@RunWith(RobolectricTestRunner::class)
class WeeklyScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openWeekly() {
        rule.click("Dùng ngay với tư cách Khách")
        rule.click("Lịch Tuần")
    }

    private fun portalBridge(): PortalJsBridge {
        // Depth-first search: a WebView is returned as it is, a ViewGroup's children are tried in
        // order and the first hit wins, and anything else gives null.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Idling first lets the dialog and its WebView be created before the search.
        rule.waitForIdle()
        val webView = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // the portal's login page loads no plain-http scripts
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        return shadowOf(webView).getJavascriptInterface("PortalBridge") as PortalJsBridge
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun thisWeekWithTodayAndAClassOnItsDay() {
        listOf("T2", "T3", "T4", "T5", "T6", "T7", "CN").forEach { rule.onNodeWithText(it).assertExists() }
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
        // One node must carry both "Hôm nay" and today's day of month, so the marker sits on the
        // right date.
        rule.onNode(hasText("Hôm nay") and hasText(today)).assertExists()

        rule.click("T3")
        rule.type("Tên môn / buổi học", "Kiến trúc máy tính")
        rule.type("Tiết / giờ học", "Tiết 4-6")
        rule.click("Lưu buổi học")
        rule.onNodeWithText("Kiến trúc máy tính").assertExists()
        rule.click("T2")
        rule.onNodeWithText("Kiến trúc máy tính").assertDoesNotExist()
        assertEquals("T3", StudentRepository(rule.activity).getWeeklyTasks().single().dayOfWeek)
    }

    @Test
    fun portalImportsLandInTheTimetable() {
        rule.click("🌐 Nhập từ Portal")
        rule.click("Dữ liệu mẫu")
        rule.click("T2")
        rule.onNodeWithText("Lập trình Android & Kotlin").assertExists()

        rule.click("🌐 Nhập từ Portal")
        val bridge = portalBridge()
        // Runs the callback on the main thread and returns once it has run.
        rule.runOnUiThread {
            // "Thứ Tư" and "thứ 4" both map to T4 and "Chủ nhật" to CN; the last entry repeats
            // Giải tích in lower case.
            bridge.onScheduleData(
                """[{"title": "Giải tích", "timeSlot": "Tiết 1-3", "dayOfWeek": "Thứ Tư"},
                    {"title": "Vật lý", "dayOfWeek": "Chủ nhật"}, {"title": "giải tích", "dayOfWeek": "thứ 4"}]"""
            )
        }
        rule.click("T4")
        rule.onNodeWithText("Giải tích").assertExists()
        rule.click("CN")
        rule.onNodeWithText("Vật lý").assertExists()
        assertEquals(7, StudentRepository(rule.activity).getWeeklyTasks().size)

        rule.click("🌐 Nhập từ Portal")
        val emptyBridge = portalBridge()
        rule.runOnUiThread { emptyBridge.onScheduleData("[]") }
        // An empty array is reported to the user with this message.
        rule.onNodeWithText("Chưa tìm thấy bảng thời khóa biểu trên trang đang xem!").assertExists()
    }
}
