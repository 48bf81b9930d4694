/*
 * Maps a count to a display tier by the highest threshold reached: a count of 45 passes 0, 10 and
 * 30 but not 60, so fromCount gives EXCELLENT.
 */
package com.example.k_student.model

/**
 * Declared from the lowest threshold up; fromCount picks the last one reached.
 */
enum class StudentLevel(
    val title: String,
    val threshold: Int,
    val badge: String,
    val metalEditionName: String,
    val primaryColorHex: Long,
    val gradientColors: List<Long>
) {
    NOVICE("Tân Binh", 0, "🌱", "Bronze Edition", 0xFFB45309, listOf(0xFFFDE68A, 0xFFB45309)),
    DILIGENT("Chăm Chỉ", 10, "📘", "Silver Edition", 0xFF64748B, listOf(0xFFF1F5F9, 0xFF94A3B8)),
    EXCELLENT("Xuất Sắc", 30, "🏅", "Gold Edition", 0xFFEAB308, listOf(0xFFFEF08A, 0xFFEAB308)),
    MASTER("Bậc Thầy", 60, "💎", "Platinum Edition", 0xFF06B6D4, listOf(0xFFCFFAFE, 0xFF0891B2)),
    LEGEND("Huyền Thoại", 100, "👑", "Black Diamond Edition", 0xFF8B5CF6, listOf(0xFF1E1B4B, 0xFF8B5CF6));

    companion object {
        /**
         * A negative count reaches no threshold, and last then throws NoSuchElementException.
         */
        fun fromCount(count: Int): StudentLevel = entries.last { count >= it.threshold }
    }
}
