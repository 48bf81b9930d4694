/*
 * Holds one announcement's text, type, optional action link and enabled flag; defaults leave it
 * disabled.
 */
package com.example.k_student.model

data class AppAnnouncement(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val type: String = "NOTICE",
    val actionText: String = "",
    val actionUrl: String = "",
    val enabled: Boolean = false,
    val updatedAt: Long = 0L
)
