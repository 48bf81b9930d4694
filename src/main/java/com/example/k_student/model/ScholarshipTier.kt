/*
 * Scholarship levels, each with display text, a minimum GPA, a colour value and a badge. The
 * companion's evaluate picks the tier for a GPA, a credit count and two subject flags, checking
 * thresholds from highest to lowest.
 */
package com.example.k_student.model

enum class ScholarshipTier(
    val title: String,
    val minGpa: Float,
    val description: String,
    val colorHex: Long,
    val badge: String
) {
    EXCELLENT(
        title       = "Học Bổng Xuất Sắc",
        minGpa      = 3.6f,
        description = "Khen thưởng 100% - 120% học phí",
        colorHex    = 0xFFEAB308,   // gold
        badge       = "🏆"
    ),
    GOOD(
        title       = "Học Bổng Loại Giỏi",
        minGpa      = 3.2f,
        description = "Khen thưởng 100% học phí",
        colorHex    = 0xFF8B5CF6,   // violet
        badge       = "🌟"
    ),
    FAIR(
        title       = "Học Bổng Loại Khá",
        minGpa      = 2.5f,
        description = "Khen thưởng ~50% học phí",
        colorHex    = 0xFF3B82F6,   // blue
        badge       = "👍"
    ),
    NONE(
        title       = "Chưa Đạt Học Bổng",
        minGpa      = 0f,
        description = "Cố gắng cải thiện điểm để giật học bổng kỳ tới nhé!",
        colorHex    = 0xFF64748B,   // grey
        badge       = "💪"
    );

    companion object {
        fun evaluate(
            gpa: Float,
            totalCredits: Int,
            hasFailedSubject: Boolean,
            hasLowSubject: Boolean
        ): ScholarshipTier {

            // Fewer than 12 credits or any failed subject rules out every tier, whatever the GPA.
            if (totalCredits < 12 || hasFailedSubject) return NONE

            return when {
                // EXCELLENT also needs no low subject; e.g. 3.7 with a low subject falls to GOOD,
                // since 3.7 >= 3.2.
                gpa >= EXCELLENT.minGpa && !hasLowSubject -> EXCELLENT
                gpa >= GOOD.minGpa       -> GOOD
                // The first branch met wins, so 3.0 skips GOOD and lands here.
                gpa >= FAIR.minGpa       -> FAIR
                else                     -> NONE
            }
        }
    }
}
