/*
 * Fixed set of named colors that the app's Material color scheme is built from and that other code
 * can read directly.
 */
package com.example.vpn.ui

import androidx.compose.ui.graphics.Color

/** 应用调色板（深色） */
object KuYunColors {
    val Background = Color(0xFF070B14)
    val BackgroundGlow = Color(0xFF0C1730)
    val Surface = Color(0xFF111A2C)
    val SurfaceHigh = Color(0xFF162139)
    val Border = Color(0xFF243047)
    /**
     * Used as the scheme's primary color in Theme.kt.
     */
    val Primary = Color(0xFF22D3EE)
    val PrimaryDark = Color(0xFF0E7490)
    val Secondary = Color(0xFF8B5CF6)
    val Blue = Color(0xFF3B82F6)
    val Green = Color(0xFF34D399)
    val Gold = Color(0xFFFBBF24)
    val Danger = Color(0xFFF87171)
    val TextPrimary = Color(0xFFF8FAFC)
    val TextSecondary = Color(0xFF94A3B8)
    val TextMuted = Color(0xFF64748B)
}
