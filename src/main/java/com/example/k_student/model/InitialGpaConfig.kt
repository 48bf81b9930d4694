package com.example.k_student.model

/**
 * Both default to zero, so a no-argument instance carries no record.
 */
data class InitialGpaConfig(
    val initialCredits: Int = 0,   // Số tín chỉ CŨ cộng dồn vào
    val initialGpa: Float = 0.0f   // GPA tích lũy CŨ cố định từ trước
)
