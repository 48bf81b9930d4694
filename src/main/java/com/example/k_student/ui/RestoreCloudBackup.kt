/*
 * Restores an account's cloud backup into the local repository, updates the backup time state and
 * shows the result in a toast; the syncing flag is raised before the call and lowered after it.
 */
package com.example.k_student.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.k_student.data.KAccountService
import com.example.k_student.data.StudentRepository

suspend fun restoreCloudBackup(
    kAccountService: KAccountService,
    accountId: String,
    repository: StudentRepository,
    context: Context,
    isSyncingCloud: MutableState<Boolean>,
    lastBackupTimeState: MutableLongState
) {
    isSyncingCloud.value = true
    val (success, payload) = kAccountService.restoreFromCloud(accountId)
    // Both a success flag and a non-null payload are required; if either is missing, the not-found
    // toast is shown.
    if (success && payload != null) {
        repository.applyCloudBackupPayload(payload)
        lastBackupTimeState.value = payload.lastBackupTime
        Toast.makeText(context, "🎉 Đã khôi phục thành công ${payload.deadlines.size} deadline và ${payload.weeklyTasks.size} môn học!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "❌ Chưa tìm thấy bản sao lưu nào trên K-Cloud!", Toast.LENGTH_LONG).show()
    }
    // Cleared on both outcomes.
    isSyncingCloud.value = false
}
