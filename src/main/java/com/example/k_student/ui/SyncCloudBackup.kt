/*
 * Uploads the repository's backup payload for an account, raising the syncing flag while it runs
 * and showing the service's message in a toast with a success or failure prefix.
 */
package com.example.k_student.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.k_student.data.KAccountService
import com.example.k_student.data.StudentRepository

suspend fun syncCloudBackup(
    repository: StudentRepository,
    kAccountService: KAccountService,
    accountId: String,
    context: Context,
    isSyncingCloud: MutableState<Boolean>,
    lastBackupTimeState: MutableLongState
) {
    isSyncingCloud.value = true
    val (success, msg) = kAccountService.backupToCloud(accountId, repository.getCloudBackupPayload())
    if (success) {
        // Only a successful upload records a time, saved to both the repository and the UI state;
        // a failure keeps the previous value.
        val currentMillis = System.currentTimeMillis()
        repository.saveLastBackupTime(currentMillis)
        lastBackupTimeState.value = currentMillis
        Toast.makeText(context, "🎉 $msg", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "❌ $msg", Toast.LENGTH_LONG).show()
    }
    isSyncingCloud.value = false
}
