/*
 * Fixed set of named colors that the app's Material color scheme is built from and that other code
 * can read directly.
 */
package com.example.vpn.ui

import androidx.compose.ui.graphics.Color

/** 应用调色板（深色） */
object KuYunColors {
    val background = Color(0xFF070B14)
    val backgroundGlow = Color(0xFF0C1730)
    val surface = Color(0xFF111A2C)
    val surfaceHigh = Color(0xFF162139)
    val border = Color(0xFF243047)
    /**
     * Used as the scheme's primary color in Theme.kt.
     */
    val primary = Color(0xFF22D3EE)
    val primaryDark = Color(0xFF0E7490)
    val secondary = Color(0xFF8B5CF6)
    val blue = Color(0xFF3B82F6)
    val green = Color(0xFF34D399)
    val gold = Color(0xFFFBBF24)
    val danger = Color(0xFFF87171)
    val textPrimary = Color(0xFFF8FAFC)
    val textSecondary = Color(0xFF94A3B8)
    val textMuted = Color(0xFF64748B)
}
