/*
 * Fetches the admin announcement, stores it in the given Compose state, then opens the dialog
 * flag.
 */
package com.example.k_student.ui

import androidx.compose.runtime.MutableState

import com.example.k_student.data.KAccountService
import com.example.k_student.model.AppAnnouncement

suspend fun loadAdminAnnouncement(
    kAccountService: KAccountService,
    currentAdminAnnouncement: MutableState<AppAnnouncement?>,
    showAdminAnnouncementDialog: MutableState<Boolean>
) {
    val announcement = kAccountService.fetchAnnouncementForAdmin()
    currentAdminAnnouncement.value = announcement
    // Raised even when the fetch returns null.
    showAdminAnnouncementDialog.value = true
}
