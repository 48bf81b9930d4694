/*
 * Receives schedule JSON from page JavaScript through methods marked with JavascriptInterface and
 * turns each entry into a WeeklyTask with a normalized day code. It keeps one task per day and
 * case-insensitive title, then passes the list to onScheduleCaptured. An empty result or a parsing
 * failure goes to onStatusMsg as a Vietnamese message instead, and onInfo forwards page messages
 * unchanged. WebView calls these methods on its own background thread, so both callbacks run there
 * too.
 */
package com.example.k_student.ui

import android.webkit.JavascriptInterface
import com.example.k_student.model.WeeklyTask
import java.util.UUID
import org.json.JSONArray

class PortalJsBridge(
    private val onScheduleCaptured: (List<WeeklyTask>) -> Unit,
    private val onStatusMsg: (String) -> Unit
) {
    @JavascriptInterface
    fun onScheduleData(jsonString: String) {
        try {
            val array = JSONArray(jsonString)
            val dedupedMap = mutableMapOf<String, WeeklyTask>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // The default values apply only when a key is absent. A present but blank title
                // still trims to empty and is skipped below.
                val title = obj.optString("title", "Môn học").trim()
                val subject = obj.optString("subject", title).trim()
                val timeSlot = obj.optString("timeSlot", "Tiết 1-3 (07:00 - 09:15)").trim()
                val dayOfWeekRaw = obj.optString("dayOfWeek", "T2").trim()

                if (title.isEmpty()) continue
                
                val cleanDay = normalizeDayOfWeek(dayOfWeekRaw)
                // For example, day "Thứ Hai" and title "Toán" give the key "T2_toán".
                val key = "${cleanDay}_${title.lowercase()}"
                // The first entry for a key wins, so a later duplicate with a different timeSlot
                // is dropped.
                if (!dedupedMap.containsKey(key)) {
                    dedupedMap[key] = WeeklyTask(
                        id = UUID.randomUUID().toString(),
                        title = title,
                        subject = subject,
                        timeSlot = timeSlot,
                        dayOfWeek = cleanDay
                    )
                }
            }
            // mutableMapOf keeps insertion order, so tasks come out in the page's order.
            val results = dedupedMap.values.toList()
            if (results.isNotEmpty()) {
                onScheduleCaptured(results)
            } else {
                onStatusMsg("Chưa tìm thấy bảng thời khóa biểu trên trang đang xem!")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onStatusMsg("Lỗi phân tích dữ liệu lịch học: ${e.localizedMessage}")
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onInfo(msg: String) {
        onStatusMsg(msg)
    }

    // Quy đổi linh hoạt tên ngày sang mã ngày chuẩn cố định của K-Student
    private fun normalizeDayOfWeek(raw: String): String {
        // Branches are tested top to bottom and the first match wins. "ba" without "bay" keeps
        // "thứ ba" as T3, and "thứ 7" falls through to T7. Anything unmatched becomes T2.
        val lower = raw.lowercase()
        return when {
            lower.contains("2") || lower.contains("hai") -> "T2"
            lower.contains("3") || (lower.contains("ba") && !lower.contains("bay")) -> "T3"
            lower.contains("4") || lower.contains("tư") || lower.contains("tu") -> "T4"
            lower.contains("5") || lower.contains("năm") || lower.contains("nam") -> "T5"
            lower.contains("6") || lower.contains("sáu") || lower.contains("sau") -> "T6"
            lower.contains("7") || lower.contains("bảy") || lower.contains("bay") -> "T7"
            lower.contains("cn") || lower.contains("nhật") || lower.contains("nhat") -> "CN"
            else -> "T2"
        }
    }
}
