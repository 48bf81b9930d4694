/*
 * Applies one of two fixed Material 3 color schemes, chosen only by darkTheme, and wraps content
 * in MaterialTheme with the shared Typography. Outside edit mode it also keeps the window's status
 * bar in sync after every composition. The bar is filled with the scheme's background color, and
 * its icon contrast is flipped to match light or dark mode. The color scheme values come from the
 * palette constants in this package.
 */
package com.example.k_student.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import android.view.View

/**
 * Roles not listed here keep lightColorScheme's default Material values.
 */
private val TeenLightColorScheme = lightColorScheme(
    primary = TeenPrimary,
    onPrimary = Color.White,
    primaryContainer = TeenPrimaryContainer,
    onPrimaryContainer = TeenOnPrimaryContainer,
    secondary = TeenSecondary,
    onSecondary = Color.White,
    secondaryContainer = TeenSecondaryContainer,
    onSecondaryContainer = TeenOnSecondaryContainer,
    tertiary = TeenTertiary,
    tertiaryContainer = TeenTertiaryContainer,
    background = TeenBackground,
    onBackground = Color(0xFF1F2937),
    surface = TeenSurface,
    onSurface = Color(0xFF1F2937)
)

/**
 * Uses darker custom containers, so container roles do not fall back to the light palette;
 * unlisted roles take darkColorScheme defaults.
 */
private val TeenDarkColorScheme = darkColorScheme(
    primary = NeonPrimary,             // Vibrant Neon Purple
    onPrimary = Color.White,
    primaryContainer = NeonSurfaceVariant,
    onPrimaryContainer = NeonPrimary,
    secondary = NeonSecondary,         // Neon Rose Pink
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF381533),
    onSecondaryContainer = NeonSecondary,
    tertiary = NeonCyan,               // Neon Cyan Accent
    tertiaryContainer = Color(0xFF14303A),
    background = NeonBackground,       // Deep Abyss Space
    onBackground = NeonTextPrimary,
    surface = NeonSurface,             // Premium Card Surfaces
    onSurface = NeonTextPrimary
)

/**
 * darkTheme defaults to the system setting, so callers can force either mode by passing it
 * explicitly.
 */
@Composable
fun KStudentTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) {
        TeenDarkColorScheme
    } else {
        TeenLightColorScheme
    }
    val view = LocalView.current
    // In edit mode, for example a Compose preview, no real Activity window exists, so system bar
    // updates are skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so a theme switch also repaints the
        // status bar.
        SideEffect {
            applySystemBars(
                view = view,
                colorScheme = colorScheme,
                darkTheme = darkTheme
            )
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

private fun applySystemBars(
    view: View,
    colorScheme: ColorScheme,
    darkTheme: Boolean
) {
    // Returns silently when the view's context is not an Activity or has no window, leaving the
    // bars untouched.
    val activity = view.context as? Activity ?: return
    val window = activity.window ?: return

    // Using the background color makes the status bar blend into the top of the screen.
    window.statusBarColor = colorScheme.background.toArgb()

    // In light mode this is true and gives dark icons on the pale background; in dark mode it is
    // false, giving light icons.
    WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
}
