/*
 * Ownership categories of a university, each with a full display name and a shorter label.
 */
package com.example.k_student.data

enum class UniversityType(val displayName: String, val shortLabel: String) {
    ALL("Tất cả", "Tất cả"),
    PUBLIC("Công lập", "Công lập"),
    PRIVATE("Dân lập / Tư thục", "Dân lập"),
    INTERNATIONAL("Quốc tế", "Quốc tế")
}
