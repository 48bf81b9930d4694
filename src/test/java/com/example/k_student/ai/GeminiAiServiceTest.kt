package com.example.k_student.ai

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GeminiAiServiceTest {
    @Test
    fun blankKeyAsksForOneWithoutCallingTheServer() = runBlocking {
        val reply = GeminiAiService(apiKey = " ").sendMessage(emptyList(), "Xin chào")
        assertEquals("⚠️ Chưa nhập Gemini API Key! Hãy vào mục Cài đặt để thêm key.", reply)
    }
}
