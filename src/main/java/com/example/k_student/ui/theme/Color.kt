package com.example.k_student.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Literals are 0xAARRGGBB; the leading FF keeps every colour here fully opaque.
 */
val TeenPrimary = Color(0xFF8B5CF6) // Deep Vibrant Purple
val TeenPrimaryContainer = Color(0xFFF3E8FF)
val TeenOnPrimaryContainer = Color(0xFF5B21B6)

val TeenSecondary = Color(0xFFEC4899) // Rose Pink
val TeenSecondaryContainer = Color(0xFFFCE7F3) 
val TeenOnSecondaryContainer = Color(0xFF9D174D)

val TeenTertiary = Color(0xFF10B981)
val TeenTertiaryContainer = Color(0xFFD1FAE5) 

val TeenYellow = Color(0xFFF59E0B)
val TeenYellowContainer = Color(0xFFFEF3C7) 

val TeenBackground = Color(0xFFFAF5FF) // Ultra Soft Lavender Background
val TeenSurface = Color(0xFFFFFFFF) 

val PriorityHighColor = Color(0xFFEF4444) // Loud Red
/**
 * Same ARGB as TeenYellow, but a separate value: editing one does not change the other.
 */
val PriorityMediumColor = Color(0xFFF59E0B)
/**
 * Same ARGB as TeenTertiary.
 */
val PriorityLowColor = Color(0xFF10B981)

// 💡 Dark Theme Neon Colors 💡
val NeonBackground = Color(0xFF0B0F19) // Deep Space Black
val NeonSurface = Color(0xFF161E2E) // Elevated Dark Surface
val NeonSurfaceVariant = Color(0xFF1F293D)
val NeonPrimary = Color(0xFFA855F7) // Soft Vibrant Purple
val NeonSecondary = Color(0xFFEC4899) // Rose Pink (High Contrast)
val NeonCyan = Color(0xFF06B6D4) // Turquoise Cyan Accent
val NeonBorder = Color(0xFF2A374D) // Glowing Dark Border
val NeonTextPrimary = Color(0xFFF8FAFC) // Elegant Off-White
val NeonTextSecondary = Color(0xFF94A3B8) // Mute Grey
