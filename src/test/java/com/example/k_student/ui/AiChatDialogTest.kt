/*
 * These tests drive the K-Bot chat dialog against a MockWebServer. Before each test the server
 * starts, the endpoint property is pointed at it, and the app is entered as a guest. Each test
 * queues canned replies and then inspects what the dialog shows, what the server received, and
 * what the repository or quota preferences hold. The cases cover how the prompt is built, deadline
 * creation from a marked block, scrolling, repeated failed requests, and the ten-question daily
 * quota.
 */
package com.example.k_student.ui

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.k_student.MainActivity
import com.example.k_student.click
import com.example.k_student.data.StudentRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Default screen size: under Robolectric a dialog holding a text field never idles on larger ones
@RunWith(RobolectricTestRunner::class)
class AiChatDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = MockWebServer()

    @Before
    fun openChat() {
        server.start()
        // server.url("") ends in a slash, which is trimmed so the property holds a bare base
        // address.
        System.setProperty("kstudent.gemini.url", server.url("").toString().trimEnd('/'))
        rule.click("Dùng ngay với tư cách Khách")
    }

    @After
    fun stop() = server.shutdown()

    /**
     * This wraps the text as candidates[0].content.parts[0].text, the shape the dialog reads a
     * reply from.
     */
    private fun reply(text: String) = MockResponse().setBody(
        JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
            JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text)))))).toString()
    )

    private fun ask(question: String) {
        rule.onNodeWithText("Nhắn gì đó... (vd: Mai 20h nộp bài)").performTextInput(question)
        rule.click("Gửi")
    }

    /**
     * Ten seconds are allowed because each reply makes a real HTTP round trip to the mock server.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun questionGetsTheServersReplyWithTheConversation() {
        server.enqueue(reply("Bạn cần nộp môn nào vậy?"))
        rule.click("🤖 K-Bot AI")
        rule.onNodeWithText("Xin chào bạn! Mình là K-Bot", substring = true).assertExists()
        ask("Mai 20h nộp bài")
        waitFor("Bạn cần nộp môn nào vậy?")
        // The prompt is the first part of the first content. It must end with the user's line and
        // an open "K-Bot:" turn, and must leave out the greeting the dialog shows first.
        val prompt = JSONObject(server.takeRequest().body.readUtf8())
            .getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
        assertTrue(prompt.endsWith("User: Mai 20h nộp bài\nK-Bot:"))
        assertTrue(!prompt.contains("Xin chào bạn! Mình là K-Bot"))
    }

    @Test
    fun deadlineJsonReplyCreatesTheDeadline() {
        // Tomorrow is now plus 86,400,000 ms, formatted the way the app stores dates.
        val tomorrow = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 86400_000L))
        // The reply puts chat text before a JSON object wrapped in [[DEADLINE_JSON]] markers. The
        // dialog must show the text and a confirmation but hide the block.
        server.enqueue(reply("Đã tạo xong nhé! 🎉\n[[DEADLINE_JSON]]\n{\"title\": \"Nộp bài tập lớn\", \"subject\": \"OOP\", " +
            "\"dueDate\": \"$tomorrow\", \"dueTime\": \"20:00\", \"priority\": \"HIGH\"}\n[[/DEADLINE_JSON]]"))
        rule.click("🤖 K-Bot AI")
        ask("Mai 20h nộp bài tập lớn OOP")
        waitFor("✅ Đã tạo deadline: Nộp bài tập lớn")
        rule.onNodeWithText("Đã tạo xong nhé! 🎉").assertExists()
        rule.onNodeWithText("DEADLINE_JSON", substring = true).assertDoesNotExist()

        val saved = StudentRepository(rule.activity).getDeadlines().single()
        assertEquals(listOf("Nộp bài tập lớn", "OOP", tomorrow, "20:00", "HIGH"),
            listOf(saved.title, saved.subject, saved.dueDate, saved.dueTime, saved.priority.name))
        val scheduled = shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .count { shadowOf(it.operation).savedIntent.getStringExtra("extra_deadline_id") == saved.id }
        assertEquals(3, scheduled)
        rule.onNodeWithContentDescription("Đóng").performClick()
        // Closing the dialog and scrolling the main list to the title checks that the new deadline
        // appears there.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Nộp bài tập lớn"))
    }

    @Test
    fun theNewestReplyIsShownWithoutScrolling() {
        rule.click("🤖 K-Bot AI")
        (1..4).forEach {
            // Four round trips make the conversation taller than the dialog, so the newest reply
            // must be on screen, not just present.
            server.enqueue(reply("Trả lời số $it"))
            ask("Câu hỏi số $it")
            waitFor("Trả lời số $it")
        }
        rule.onNodeWithText("Trả lời số 4").assertIsDisplayed()
    }

    @Test
    fun failingServerShowsTheBusyMessage() {
        // Six 503 responses are queued, and one question must use all six before the busy message
        // shows.
        repeat(6) { server.enqueue(MockResponse().setResponseCode(503)) }
        rule.click("🤖 K-Bot AI")
        ask("Xin chào")
        waitFor("K-Bot tạm thời bận")
        assertEquals(6, server.requestCount)
    }

    @Test
    fun tenQuestionsADay() {
        // The quota lives in "kstudent_ai_quota" as a yyyyMMdd day plus a count, and the test
        // seeds today at the limit of 10.
        val quota = rule.activity.getSharedPreferences("kstudent_ai_quota", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        quota.edit().putString("day", today).putInt("count", 10).commit()
        rule.click("🤖 K-Bot AI")
        rule.onNodeWithText("10/10", substring = true).assertExists()
        ask("Câu hỏi thứ 11")
        // At 10/10 the eleventh question must send nothing.
        assertEquals(0, server.requestCount)
        rule.onNodeWithContentDescription("Đóng").performClick()

        // yesterday's count does not carry over
        quota.edit().putString("day", "20000101").commit()
        server.enqueue(reply("Ok!"))
        rule.click("🤖 K-Bot AI")
        rule.onNodeWithText("10/10", substring = true).assertDoesNotExist()
        ask("Câu hỏi mới")
        waitFor("Ok!")
        // The old day resets the count, so one new question leaves it at 1.
        assertEquals(1, quota.getInt("count", 0))
    }
}
