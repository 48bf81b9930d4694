/*
 * Publishes an announcement by merging a normalized field map into system_announcements/current,
 * so fields absent from the map stay untouched. The same map is then merged into two documents of
 * the Demo collection. Errors there are swallowed. The Result is a failure only when building the
 * map or the primary write throws.
 */
package com.example.k_student.data

import android.util.Log
import com.example.k_student.model.AppAnnouncement
import com.google.firebase.firestore.SetOptions
import java.util.Locale
import kotlinx.coroutines.tasks.await

internal suspend fun KAccountService.publishAnnouncement(announcement: AppAnnouncement): Result<Unit> {
    return try {
        // A positive updatedAt is kept, and 0 or less becomes the current time. For example, 0
        // becomes the current time.
        val now = if (announcement.updatedAt > 0) announcement.updatedAt else System.currentTimeMillis()
        // A blank id becomes "ann_" plus that timestamp, so the generated id and updatedAt share
        // the same value.
        val finalId = announcement.id.ifBlank { "ann_$now" }
        
        val data = hashMapOf(
            "id" to finalId,
            "title" to announcement.title.trim(),
            "message" to announcement.message.trim(),
            "type" to announcement.type.trim().uppercase(Locale.ROOT),
            "actionText" to announcement.actionText.trim(),
            "actionUrl" to announcement.actionUrl.trim(),
            "enabled" to announcement.enabled,
            "updatedAt" to now
        )

        // Đồng bộ lên document system_announcements/current
        firestore.collection("system_announcements")
            .document("current")
            .set(data, SetOptions.merge())
            .await()

        // [BACKUP] Đồng bộ thêm lên Collection "Demo" (bỏ qua lỗi)
        try {
            // Each mirror write has its own try, so one failing neither skips the other nor
            // changes the returned success.
            firestore.collection("Demo").document("current").set(data, SetOptions.merge()).await()
        } catch (ignored: Exception) {}
        try {
            firestore.collection("Demo").document("Demo Sản Phẩm").set(data, SetOptions.merge()).await()
        } catch (ignored: Exception) {}

        Log.d("KAnnouncement", "✅ Published announcement: $finalId (enabled=${announcement.enabled}, time=$now)")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("KAnnouncement", "❌ Error publishing announcement: ${e.message}", e)
        Result.failure(e)
    }
}
