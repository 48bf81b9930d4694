/*
 * Checks the level card in the account tab once ten deadlines count as completed. Setup saves ten
 * deadlines through StudentRepository, marks each one done by id and opens "Tài Khoản". One test
 * steps the card's reveal animation on a manually advanced clock; the other opens the milestone
 * list.
 */
package com.example.k_student.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.Deadline
import com.example.k_student.model.StudentLevel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class StudentLevelTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun tenCompletedDeadlines() {
        rule.click("Dùng ngay với tư cách Khách")
        val repo = StudentRepository(rule.activity)
        repo.saveDeadlines((1..10).map { Deadline("d$it", "Bài $it", "OOP", "Hôm nay", "23:59") })
        (1..10).forEach { repo.markDeadlineCompletedById("d$it") }
        rule.click("Tài Khoản")
    }

    @Test
    fun cardShowsTheLevelAndTheRevealPlaysItsThreePhases() {
        // Ten completions give DILIGENT, shown with its Silver Edition card.
        assertEquals(StudentLevel.DILIGENT, StudentLevel.fromCount(10))
        rule.onNodeWithText("📘 Chăm Chỉ").assertExists()
        rule.onNodeWithText("Silver Edition").assertExists()

        // With autoAdvance off, time moves only through advanceTimeBy: phase 1 shows at 100 ms,
        // phase 3 and the VIP card at 1,200 ms, the activation text at 2,200 ms, and the final
        // message with the card gone at 7,200 ms.
        rule.mainClock.autoAdvance = false
        rule.click("📘 Chăm Chỉ")
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("🔍 [1/3] Đang quét thẻ sinh viên...").assertExists()
        rule.mainClock.advanceTimeBy(1_100)
        rule.onNodeWithText("🎯 [3/3] Đã phát hiện thẻ: Silver Edition!").assertExists()
        rule.onNodeWithText("K-STUDENT VIP").assertExists()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("✨ Đang kích hoạt thẻ...").assertExists()
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("🎉 Chúc mừng! Bạn sở hữu thẻ Silver Edition").assertExists()
        rule.onNodeWithText("K-STUDENT VIP").assertDoesNotExist()
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun milestonesMarkReachedLockedAndCurrentLevels() {
        rule.click("🏆 Xem các mốc cấp độ")
        rule.onNodeWithText("Mốc bắt đầu (0 - 9 bài)").assertExists()
        StudentLevel.entries.forEach { rule.onNodeWithText("Thẻ VIP: ${it.metalEditionName}").assertExists() }
        // With 10 completions two levels are reached, the starting one and DILIGENT, so there are
        // two ✅ marks, a 🔒 on every other level and one "Hiện tại".
        assertEquals(2, rule.onAllNodesWithText("✅").fetchSemanticsNodes().size)
        assertEquals(StudentLevel.entries.size - 2, rule.onAllNodesWithText("🔒").fetchSemanticsNodes().size)
        assertEquals(1, rule.onAllNodesWithText("Hiện tại").fetchSemanticsNodes().size)
    }
}
