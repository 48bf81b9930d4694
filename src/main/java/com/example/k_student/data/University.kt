package com.example.k_student.data

/**
 * Thông tin một trường đại học.
 *
 * - `name`: tên đầy đủ chính thức (vd "Đại học Bách khoa TP.HCM")
 * - `shortName`: tên rút gọn thường dùng (vd "HCMUT")
 * - `aliases`: từ khóa phụ (vd "Bách khoa", "BK", "DHBK")
 */
data class University(
    val name: String,
    val shortName: String,
    val region: UniversityRegion,
    val type: UniversityType,
    val aliases: List<String> = emptyList()
)
