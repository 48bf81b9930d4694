/*
 * Defines the app's four navigation tabs, each pairing a Vietnamese display title with a Material
 * default icon.
 */
package com.example.k_student.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and its position in entries.
 */
enum class NavigationTab(val title: String, val icon: ImageVector) {
    HOME("Trang Chủ", Icons.Default.Home),
    WEEKLY("Lịch Tuần", Icons.Default.DateRange),
    GPA("Tính GPA", Icons.Default.School),
    PROFILE("Tài Khoản", Icons.Default.Person)
}
