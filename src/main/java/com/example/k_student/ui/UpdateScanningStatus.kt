/*
 * Steps the scanning status text through stages 2 and 3 of 3, ending with the detected level's
 * edition name.
 */
package com.example.k_student.ui

import androidx.compose.runtime.MutableState
import com.example.k_student.model.StudentLevel
import kotlinx.coroutines.delay

suspend fun updateScanningStatus(
    level: StudentLevel,
    scanningStatusText: MutableState<String>
) {
    delay(500)
    scanningStatusText.value = "⚡ [2/3] Phân tích điểm hoàn thành & cấp độ sinh viên..."
    // The final text appears about 1050 ms after the call starts.
    delay(550)
    scanningStatusText.value = "🎯 [3/3] Đã phát hiện thẻ: ${level.metalEditionName}!"
}
