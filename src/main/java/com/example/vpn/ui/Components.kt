/*
 * Shared building blocks of the screens: a translucent card, pills, stat tiles, section headers,
 * a labelled text field, primary and ghost buttons, the message banner, and the text formatters
 * for durations, byte counts, session times, prices and the latency level of SignalBars.
 */
package com.example.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes first, so any size or outer padding it sets lies outside the card.
 * The 92% opaque fill and the faint hairline share one 20 dp shape, and the 16 dp padding is
 * applied last, so it insets the content inside the drawn card.
 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .background(Color(0xFF0E1626).copy(alpha = 0.92f), RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        content = content,
    )
}

/**
 * RoundedCornerShape(50) rounds each corner by half the height, which gives a capsule. The fill
 * and outline are the same color at 14% and 35% alpha, and the text uses that color at full
 * strength.
 */
@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    // The value is stacked above the label and centred; it is held to one line, so a long figure
    // is cut off rather than making the tile taller.
    Column(
        modifier = modifier
            .background(Color(0xFF0E1626), RoundedCornerShape(14.dp))
            .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .padding(vertical = 12.dp, horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = KuYunColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(label, color = KuYunColors.textMuted, fontSize = 10.sp)
    }
}

@Composable
fun SectionHeader(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the title take all the width left over, which pushes the optional action
        // text to the right edge; with a null action only the title is drawn.
        Text(title, color = KuYunColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        if (action != null) {
            Text(action, color = KuYunColors.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onAction))
        }
    }
}

/**
 * A labelled single-line field; the hint shows while the value is empty, and password hides the
 * typed characters.
 */
@Composable
fun AppTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    hint: String = "",
    password: Boolean = false,
    keyboard: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    // The keyboard default is worked out from password, so a password field gets the password
    // keyboard unless the caller passes another.
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = KuYunColors.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // PasswordVisualTransformation only masks what is drawn, so onChange still receives the
        // plain text. In the decoration box the hint is composed only while value is empty, and
        // inner() must run exactly once for the editable text to appear.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = KuYunColors.textPrimary, fontSize = 14.sp),
            cursorBrush = SolidColor(KuYunColors.primary),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth()
                .background(Color(0xFF0A1120), RoundedCornerShape(12.dp))
                .border(1.dp, KuYunColors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(hint, color = KuYunColors.textMuted, fontSize = 14.sp)
                inner()
            },
        )
    }
}

/** While loading, the button shows a waiting label and ignores taps. */
@Composable
fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    // While loading, both gradient stops are drawn at half alpha, so the button looks dimmed as
    // well as refusing taps until the caller clears loading.
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(
                Brush.horizontalGradient(listOf(KuYunColors.primary, KuYunColors.blue).map { it.copy(alpha = if (loading) 0.5f else 1f) }),
                RoundedCornerShape(14.dp),
            )
            .clickable(enabled = !loading, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (loading) "请稍候…" else text, color = Color(0xFF04212A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    // The button has an outline and no fill. Because clickable comes before padding, the whole
    // padded box takes taps, not just the text.
    Box(
        modifier = Modifier
            .border(1.dp, KuYunColors.primary.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(text, color = KuYunColors.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun MessageBanner(text: String, onDismiss: () -> Unit) {
    // The first padding comes before the background, so it is an outer margin around the banner;
    // the second comes after the border and insets the text.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
            .background(KuYunColors.surfaceHigh, RoundedCornerShape(14.dp))
            .border(1.dp, KuYunColors.primary.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets a long message wrap while the dismiss label keeps its place at the right.
        Text(text, color = KuYunColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        // Only this label calls onDismiss; the rest of the banner takes no taps.
        Text("关闭", color = KuYunColors.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDismiss))
    }
}

/** Seconds as HH:MM:SS, for example 3725 gives 01:02:05. */
fun formatDuration(seconds: Long): String {
    // Negative input is clamped to 0, so it prints 00:00:00.
    val s = seconds.coerceAtLeast(0)
    // Hours do not wrap at a day, and %02d only pads, so 90000 gives 25:00:00 and 360000 gives
    // 100:00:00.
    return "%02d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
}

fun formatBytes(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.coerceAtLeast(0).toDouble()
    var unit = 0
    // The loop divides by 1024 while a larger unit remains. For example, 1536 passes once to give
    // 1.5 KB, 1048576 passes twice to give 1.0 MB, and past TB the figure simply grows.
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    // Below 1024 the count prints as a whole number, such as 512 B, and a negative count prints as
    // 0 B.
    return if (unit == 0) "${bytes.coerceAtLeast(0)} B" else "%.1f %s".format(value, units[unit])
}

/** Keeps the date and minutes of a server time, for example 2026-12-23 19:30. */
fun formatSessionTime(raw: String): String = raw.replace('T', ' ').take(16)

/**
 * A whole price drops its decimals and any other keeps two: 18.0 gives ¥18 and 168.8 gives
 * ¥168.80.
 */
fun formatPrice(price: Double): String =
    if (price % 1.0 == 0.0) "¥${price.toLong()}" else "¥%.2f".format(price)

/** Signal level for SignalBars: 4 under 100 ms down to 1 from 300 ms; 0 for an unknown latency. */
fun latencyLevel(latencyMs: Int): Int = when {
    // A latency of zero or below counts as unknown and shows no bars.
    latencyMs <= 0 -> 0
    // Each 100 ms band costs one bar: 38 ms gives 4, 168 gives 3, 215 gives 2, and anything from
    // 300 up gives 1.
    latencyMs < 100 -> 4
    latencyMs < 200 -> 3
    latencyMs < 300 -> 2
    else -> 1
}
