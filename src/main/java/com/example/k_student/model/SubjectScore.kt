/*
 * A subject's credits and 4-point GPA, plus a derived letter grade.
 */
package com.example.k_student.model

data class SubjectScore(
    val id: String,
    val name: String,
    val credits: Int,
    val gpa: Float           // thang 4, 0.0 - 4.0
) {
    /**
     * The first band met wins: 2.5 gives C+, and below 1.0 gives F.
     */
    val letterGrade: String get() = when {
        gpa >= 3.6f -> "A"
        gpa >= 3.2f -> "B+"
        gpa >= 2.8f -> "B"
        gpa >= 2.4f -> "C+"
        gpa >= 2.0f -> "C"
        gpa >= 1.5f -> "D+"
        gpa >= 1.0f -> "D"
        else        -> "F"
    }
}
