/*
 * Regions for grouping universities, each with a display name and short label.
 */
package com.example.k_student.data

enum class UniversityRegion(val displayName: String, val shortLabel: String) {
    ALL("Tất cả", "Toàn quốc"),
    HCM("TP. Hồ Chí Minh", "TP.HCM"),
    HANOI("Hà Nội", "Hà Nội")
}
