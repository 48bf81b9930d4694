/*
 * Checks the cloud for the latest announcement when asked, putting it in the given state if it is
 * enabled, and otherwise telling the user by toast that nothing is new.
 */
package com.example.k_student.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.k_student.data.KAccountService
import com.example.k_student.model.AppAnnouncement

suspend fun showManualAnnouncement(
    context: Context,
    kAccountService: KAccountService,
    manualAnnouncement: MutableState<AppAnnouncement?>
) {
    Toast.makeText(context, "Đang kiểm tra thông báo từ đám mây...", Toast.LENGTH_SHORT).show()
    val ann = kAccountService.fetchLatestAnnouncement()
    // A null or disabled announcement leaves the state unchanged.
    if (ann != null && ann.enabled) {
        manualAnnouncement.value = ann
    } else {
        Toast.makeText(context, "🎉 Bạn đang dùng phiên bản mới nhất, hệ thống chưa có thông báo mới nào!", Toast.LENGTH_LONG).show()
    }
}
