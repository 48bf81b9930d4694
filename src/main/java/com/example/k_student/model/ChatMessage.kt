/*
 * One chat entry from user or bot, optionally carrying a deadline it created.
 */
package com.example.k_student.model

data class ChatMessage(
    val id: String = System.currentTimeMillis().toString(),
    val sender: MessageSender,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val createdDeadline: Deadline? = null
)
