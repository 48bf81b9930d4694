package com.example.k_student.data

import com.example.k_student.model.StudentLevel
import com.example.k_student.model.UserProfile

/**
 * Kết quả thao tác Đăng ký/Đăng nhập
 */
data class KAuthResult(
    val isSuccess: Boolean,
    val message: String,
    val profile: UserProfile? = null,
    val level: StudentLevel = StudentLevel.NOVICE,
    val lifetimeCompletedCount: Int = 0,
    val cloudBackupAvailable: Boolean = false,
    val lastBackupTime: Long = 0L
)
