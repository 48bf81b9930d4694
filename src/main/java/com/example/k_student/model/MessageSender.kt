/*
 * The two possible authors of a ChatMessage: the user or the bot.
 */
package com.example.k_student.model

enum class MessageSender {
    USER, BOT
}
