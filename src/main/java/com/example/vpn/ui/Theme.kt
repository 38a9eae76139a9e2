/*
 * Wraps content in a Material 3 theme with a fixed dark color scheme built from KuYunColors and
 * three overridden text styles.
 */
package com.example.vpn.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Built once when the file loads; color roles not set here keep the darkColorScheme defaults.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = KuYunColors.primary,
    onPrimary = Color(0xFF04212A),
    secondary = KuYunColors.secondary,
    onSecondary = Color.White,
    background = KuYunColors.background,
    onBackground = KuYunColors.textPrimary,
    surface = KuYunColors.surface,
    onSurface = KuYunColors.textPrimary,
    error = KuYunColors.danger
)

@Composable
fun KuYunTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography.copy(
            titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.2.sp),
            titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
        ),
        content = content
    )
}
