/*
 * Opens the GPA tab as a guest and checks both calculators through their labelled fields. add
 * fills the name, credit and 4-point grade fields of the form picked by noun ("môn" for the
 * cumulative list, "môn kỳ" for the semester one), then presses that form's add button.
 */
package com.example.k_student.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.type
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class GpaScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openGpa() {
        rule.click("Dùng ngay với tư cách Khách")
        rule.click("Tính GPA")
    }

    private fun add(name: String, credits: Int, gpa: String, noun: String = "môn") {
        rule.type("Tên $noun", name)
        rule.type("Tín chỉ $noun", credits.toString())
        rule.type("Điểm hệ 4 $noun", gpa)
        rule.click("Thêm $noun")
    }

    @Test
    fun subjectsGiveLetterGradesAndTheCumulativeGpa() {
        rule.onNodeWithText("GPA tích lũy: 0.00").assertExists()
        add("Giải tích", 3, "4.0")
        add("Triết học", 2, "2.5")
        // The blank name and the 4.5 grade, above the 4-point scale, are both refused, so only the
        // first two subjects count.
        add("", 3, "3.0")
        add("Môn lỗi", 3, "4.5")
        rule.onNodeWithText("Giải tích • 3 TC • 4.00 • A").assertExists()
        rule.onNodeWithText("Triết học • 2 TC • 2.50 • C+").assertExists()
        rule.onNodeWithText("Môn lỗi •", substring = true).assertDoesNotExist()
        // (3×4.0 + 2×2.5) / 5 = 17 / 5 = 3.40.
        rule.onNodeWithText("GPA tích lũy: 3.40").assertExists()

        rule.type("Tín chỉ đã tích lũy", "10")
        rule.type("GPA đã tích lũy", "3.0")
        // Prior credits are weighted in: (10×3.0 + 17) / 15 = 47 / 15 ≈ 3.13.
        rule.onNodeWithText("GPA tích lũy: 3.13").assertExists()
    }

    @Test
    fun semesterGivesTheScholarshipTierAndTargetVerdict() {
        (1..4).forEach { add("Môn $it", 3, "3.7", "môn kỳ") }
        rule.onNodeWithText("Học kỳ này: GPA 3.70 • 12 tín chỉ").assertExists()
        rule.onNodeWithText("🏆 Học Bổng Xuất Sắc").assertExists()
        rule.onNodeWithText("🎯 Đã đạt mục tiêu 3.60!").assertExists()

        add("Thể chất", 3, "0.5", "môn kỳ")
        rule.onNodeWithText("💪 Chưa Đạt Học Bổng").assertExists()
        // Five 3-credit subjects: (4×3×3.7 + 3×0.5) / 15 = 45.9 / 15 = 3.06, which is 0.54 short
        // of 3.60.
        rule.onNodeWithText("Còn thiếu 0.54 để đạt mục tiêu 3.60").assertExists()

        rule.onNodeWithContentDescription("Xóa Thể chất").performClick()
        rule.onNodeWithContentDescription("Xóa Môn 4").performClick()
        rule.onNodeWithText("Học kỳ này: GPA 3.70 • 9 tín chỉ").assertExists()
        // The GPA is back at 3.70 but with 9 credits no tier is reached, so the tier depends on
        // the credit count as well as the GPA.
        rule.onNodeWithText("💪 Chưa Đạt Học Bổng").assertExists()
    }
}
