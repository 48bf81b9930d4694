package com.example.k_student.model

/**
 * The first six fields are positional in KAccountService.register; the rest take defaults.
 */
data class UserProfile(
    val name: String = "",
    val school: String = "",
    val major: String = "",
    val username: String = "",
    val isLoggedIn: Boolean = false,
    val isKAccountLoggedIn: Boolean = false,
    val email: String = "",
    val isGuest: Boolean = false
)
