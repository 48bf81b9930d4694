/*
 * Sends a student's chat message to the Gemini generateContent REST endpoint and returns either
 * the model's reply text or a Vietnamese fallback message. sendMessage builds one plain-text
 * prompt from the fixed system prompt, the earlier turns and the new message. On the IO dispatcher
 * it walks a model list, calling executeGeminiRequest up to twice per model. That method posts
 * JSON through the shared OkHttpClient and returns the first usable text part, or null. The reply
 * is returned raw, including any [[DEADLINE_JSON]] block the prompt asks for, so callers must
 * parse that block themselves.
 */
package com.example.k_student.ai

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * baseUrl reads the system property once, when the service is constructed, so changing the
 * property later has no effect on an existing instance.
 */
class GeminiAiService(
    private val apiKey: String = "YOUR_GEMINI_API_KEY",
    // Máy chủ Gemini; thuộc tính hệ thống kstudent.gemini.url trỏ sang máy chủ khác (vd. bản thử nghiệm)
    private val baseUrl: String = System.getProperty("kstudent.gemini.url") ?: "https://generativelanguage.googleapis.com"
) {

    /**
     * One client is shared by every request. In the worst case a message triggers 6 requests, each
     * bounded by these timeouts, plus three 400 ms pauses.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The whole prompt is resent with every request because the API call carries no session state.
     * Its deadline markers and JSON keys form a contract with whatever code parses the replies.
     */
    private val systemPrompt = """
Bạn là Trợ Lý AI K-Bot học tập cho sinh viên trong ứng dụng KStudent.

THÔNG TIN NHÀ PHÁT TRIỂN & ỨNG DỤNG:
- Ứng dụng KStudent là một mini project cá nhân phi lợi nhuận 100%, do MỘT MÌNH Phạm Thành Nam (sinh viên chuyên ngành Data Science & AI - Khoa học Dữ liệu & Trí tuệ Nhân tạo tại trường Đại học Giao thông Vận tải TP.HCM - UTH) tự lên ý tưởng, thiết kế và phát triển.
- Khi người dùng hỏi về tác giả, người phát triển, thông tin ứng dụng KStudent, hoặc muốn liên hệ/góp ý/xem các dự án khác: Hãy thân thiện giới thiệu về Phạm Thành Nam, và luôn kèm câu hướng dẫn: "Bạn có thể ghé thăm website và liên hệ trực tiếp với người phát triển tại: https://phamthanhnam.example nhé! 🌐"

CƠ CHẾ KIỂM TRA BẮT BUỘC ĐỦ 4 MỤC TRƯỚC KHI TẠO DEADLINE:
Một deadline CHỈ ĐƯỢC PHÉP TẠO khi có đầy đủ 4 thông tin sau:
1. [Nội dung / Tên việc]: ví dụ Kiểm tra, Nộp bài tập lớn, Thực hành, Thuyết trình, Thi giữa kỳ...
2. [Môn học]: ví dụ OOP, CSDL, Toán rời rạc, Lập trình Web, Mạng máy tính...
3. [Ngày nộp / thi]: ví dụ Hôm nay, Ngày mai, Thứ 6, 15/10, 20/11...
4. [Giờ cụ thể]: ví dụ 20:00, 8h tối, 14h30, 9h sáng, 6h chiều...

QUY TẮC BỘ NHỚ VÀ XỬ LÝ (RẤT QUAN TRỌNG):
1. BỘ NHỚ ĐẦY ĐỦ: ĐỌC KỸ TOÀN BỘ LỊCH SỬ TRÒ CHUYỆN bên dưới. Bạn PHẢI TỔNG HỢP cả 4 thông tin từ tất cả các câu người dùng đã nhắn trước đó.
2. NẾU THIẾU BẤT KỲ MỤC NÀO TRONG 4 MỤC TRÊN:
    - TUYỆT ĐỐI KHÔNG được sinh ra đoạn [[DEADLINE_JSON]].
    - TUYỆT ĐỐI KHÔNG tự bịa hoặc điền "Chưa xác định" vào các mục.
    - Hãy hỏi lại người dùng ngắn gọn, thân thiện đúng mục còn thiếu duy nhất (dưới 15 từ).
3. NẾU ĐÃ ĐỦ CẢ 4 MỤC (Nội dung, Môn học, Ngày, Giờ cụ thể):
    - Hãy trả lời xác nhận ngắn gọn, vui vẻ (1 câu).
    - KẸP ĐOẠN JSON Ở CUỐI CÙNG phản hồi dạng:
[[DEADLINE_JSON]]
{
  "title": "Tên bài/nội dung",
  "subject": "Tên môn học",
  "dueDate": "Ngày nộp/thi",
  "dueTime": "Giờ nộp/thi",
  "priority": "HIGH"
}
[[/DEADLINE_JSON]]

4. Hiểu các từ viết tắt và tiếng lóng: ktra / ktr (kiểm tra), bt (bài tập), tx (thường xuyên), qtri (quản trị), csdl (cơ sở dữ liệu), oop, mai (ngày mai), mốt (ngày kia), chốt / ok / tạo đi (xác nhận tạo).
""".trimIndent()

    /**
     * Each history pair is written as "role: content" on its own line. The prompt ends with
     * "K-Bot:" so the model continues as the bot. A blank key returns the warning without any
     * network call.
     */
    suspend fun sendMessage(conversationHistory: List<Pair<String, String>>, userMessage: String): String =
        withContext(Dispatchers.IO) {
            val key = apiKey.trim()
            if (key.isBlank()) {
                return@withContext "⚠️ Chưa nhập Gemini API Key! Hãy vào mục Cài đặt để thêm key."
            }

            val promptBuilder = StringBuilder()
            promptBuilder.append(systemPrompt).append("\n\n")
            promptBuilder.append("--- TOÀN BỘ LỊCH SỬ TRÒ CHUYỆN ---\n")

            // The bot's greeting message is left out of the history
            for ((role, content) in conversationHistory) {
                // Only entries whose text begins with exactly this greeting are skipped, so
                // rewording the greeting would let it into the prompt.
                if (!content.startsWith("Xin chào bạn! Mình là K-Bot")) {
                    promptBuilder.append("$role: $content\n")
                }
            }

            promptBuilder.append("User: $userMessage\n")
            promptBuilder.append("K-Bot:")

            val fullPrompt = promptBuilder.toString()
            // Order sets priority: every later model is reached only after both attempts on the
            // earlier ones fail.
            val models = listOf(
                "gemini-3.1-flash-lite",
                "gemini-3.1-flash-lite-preview",
                "gemini-flash-lite-latest"
            )

            // Try each model twice, falling back to the next one on failure
            for (model in models) {
                for (attempt in 1..2) {
                    try {
                        Log.d("GeminiAI", "Gửi tới Google AI ($model - lần $attempt)...")
                        val res = executeGeminiRequest(model, fullPrompt, key)
                        // A null or blank result counts as a failed attempt, the same as an
                        // exception, so it also moves on to a retry or the next model.
                        if (!res.isNullOrBlank()) {
                            Log.d("GeminiAI", "Thành công từ $model: ${res.take(50)}...")
                            return@withContext res
                        }
                    } catch (e: Throwable) {
                        Log.w("GeminiAI", "Lỗi model $model (lần $attempt): ${e.message}")
                    }
                    if (attempt == 1) {
                        // The pause comes only between the two attempts on one model, not when
                        // switching models. It blocks the IO thread for that time.
                        try { Thread.sleep(400) } catch (e: Throwable) {}
                    }
                }
            }
            "⚠️ K-Bot tạm thời bận hoặc kết nối mạng chập chờn. Bạn bấm gửi lại nhé!"
        }

    private fun executeGeminiRequest(model: String, prompt: String, key: String): String? {
        val url = "$baseUrl/v1beta/models/$model:generateContent?key=$key"
        val body = JSONObject().apply {
            put("contents", JSONArray().apply {
                put(JSONObject().apply {
                    put("parts", JSONArray().apply {
                        put(JSONObject().apply { put("text", prompt) })
                    })
                })
            })
            // maxOutputTokens caps how long the reply can be.
            put("generationConfig", JSONObject().apply {
                put("maxOutputTokens", 250)
                put("temperature", 0.5)
            })
        }

        val request = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .addHeader("x-goog-api-key", key)
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()

        // execute() blocks, which is why sendMessage runs on Dispatchers.IO. use() closes the
        // response on every path, including a thrown exception.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            if (response.isSuccessful && !raw.isNullOrBlank()) {
                // A body that is not valid JSON throws here. sendMessage catches that and counts
                // it as a failed attempt.
                val root = JSONObject(raw)
                val candidates = root.optJSONArray("candidates")
                if (candidates != null && candidates.length() > 0) {
                    val cand = candidates.getJSONObject(0)
                    val contentObj = cand.optJSONObject("content")
                    val parts = contentObj?.optJSONArray("parts")
                    if (parts != null) {
                        // Return the first non-blank text part that is not a "thought" part
                        for (i in 0 until parts.length()) {
                            val part = parts.getJSONObject(i)
                            // Parts marked as thoughts are skipped. For parts
                            // [{"thought":true,"text":"..."},{"text":" Ok "}], the method returns
                            // "Ok".
                            if (!part.optBoolean("thought", false)) {
                                val txt = part.optString("text")
                                if (txt.isNotBlank()) return txt.trim()
                            }
                        }
                    }
                }
            } else {
                // This branch also runs for a successful response with an empty body, so it logs
                // the status together with a null or blank body.
                Log.w("GeminiAI", "HTTP ${response.code} ($model): $raw")
            }
            // Reached when there are no candidates, no parts, or only thought or blank parts.
            return null
        }
    }
}
