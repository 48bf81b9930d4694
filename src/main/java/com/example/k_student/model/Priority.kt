/*
 * Three urgency levels, each carrying a short Vietnamese label for display.
 */
package com.example.k_student.model

enum class Priority(val label: String) {
    HIGH("Gấp"), MEDIUM("Vừa"), LOW("Thấp")
}
