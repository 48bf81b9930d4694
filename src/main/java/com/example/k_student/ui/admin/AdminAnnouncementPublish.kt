/*
 * Publishes an announcement from the admin dialog's form state and reports the outcome to the
 * user. publishAnnouncement builds the announcement from the MutableState fields with forcePublish
 * set, awaits the suspend onPublish callback, then clears isPublishing. On success it shows a
 * toast whose text depends on isEnabled and closes the dialog; on failure it toasts the error and
 * leaves the dialog open.
 */
package com.example.k_student.ui.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.k_student.model.AppAnnouncement

internal suspend fun publishAnnouncement(
    onPublish: suspend (AppAnnouncement) -> Result<Unit>,
    context: Context,
    onDismiss: () -> Unit,
    initialAnnouncement: AppAnnouncement?,
    title: MutableState<String>,
    message: MutableState<String>,
    selectedType: MutableState<String>,
    actionText: MutableState<String>,
    actionUrl: MutableState<String>,
    isEnabled: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>
) {
    val announcementToPublish = buildCurrentAnnouncement(
        initialAnnouncement = initialAnnouncement,
        title = title,
        message = message,
        selectedType = selectedType,
        actionText = actionText,
        actionUrl = actionUrl,
        isEnabled = isEnabled,
        forcePublish = true
    )
    val result = onPublish(announcementToPublish)
    // Cleared before branching, so the busy flag drops whether the Result is a success or a
    // failure.
    isPublishing.value = false
    if (result.isSuccess) {
        // isEnabled is read after publishing, so the message matches the enabled/disabled state
        // that was sent.
        Toast.makeText(
            context,
            if (isEnabled.value) "🎉 ĐÃ PHÁT HÀNH THÔNG BÁO THÀNH CÔNG TỚI TOÀN BỘ NGƯỜI DÙNG!" else "✅ Đã lưu cấu hình và TẮT phát sóng thông báo!",
            Toast.LENGTH_LONG
        ).show()
        // Dismissal happens only on success, so a failed publish keeps the user's inputs for a
        // retry.
        onDismiss()
    } else {
        // Falls back to a fixed text when the exception is absent or has a null message.
        Toast.makeText(
            context,
            "❌ Thất bại: ${result.exceptionOrNull()?.message ?: "Lỗi kết nối Firebase"}",
            Toast.LENGTH_LONG
        ).show()
    }
}
