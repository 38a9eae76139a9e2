/*
 * Draws a small set of vector icons on a Compose Canvas: a lettered shield, a power symbol, three
 * navigation icons, signal bars and a chevron. Every function places its shapes at fixed fractions
 * of the canvas width and height, so one drawing scales to any requested size. The functions share
 * no state and do not call each other. Colours come from fixed KuYunColors members or from a
 * colour parameter.
 */
package com.example.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Hand-drawn vector marks (no image assets).

@Composable
fun ShieldMark(
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    letter: String = "K",
) {
    // The Box centres the letter over the canvas, and fillMaxSize makes the shield and the text
    // box use the same size.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // `this.size` is needed because the Dp parameter `size` would otherwise shadow the
            // DrawScope's pixel size.
            val w = this.size.width
            val h = this.size.height
            // The outline starts at the top point, runs out to shoulders at 20% height and down
            // the sides to 53%, then two quadratic curves meet at the bottom tip at 98%.
            val path = Path().apply {
                moveTo(w * 0.5f, h * 0.03f)
                lineTo(w * 0.94f, h * 0.20f)
                lineTo(w * 0.94f, h * 0.53f)
                quadraticBezierTo(w * 0.94f, h * 0.84f, w * 0.5f, h * 0.98f)
                quadraticBezierTo(w * 0.06f, h * 0.84f, w * 0.06f, h * 0.53f)
                lineTo(w * 0.06f, h * 0.20f)
                close()
            }
            // The gradient runs diagonally from the top-left corner to the bottom-right corner of
            // the canvas.
            drawPath(
                path,
                brush = Brush.linearGradient(
                    listOf(KuYunColors.primary, KuYunColors.blue, KuYunColors.secondary),
                    start = Offset.Zero,
                    end = Offset(w, h),
                ),
            )
            // The outline is drawn after the fill so it sits on top of the gradient edge.
            drawPath(
                path,
                color = Color.White.copy(alpha = 0.28f),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
        // The font size reuses the Dp number as sp. For example, 44.dp gives 17.6.sp.
        Text(
            letter,
            color = Color.White,
            fontSize = (size.value * 0.40f).sp,
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
fun PowerGlyph(
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    color: Color = Color.White,
) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // The stroke is 8.5% of the width. Half of it is used as padding so the arc's stroke stays
        // inside the canvas. For example, w = 100 px gives sw = 8.5, pad = 4.25 and an arc box of
        // 91.5.
        val sw = w * 0.085f
        val pad = sw / 2f
        // Angles run clockwise from three o'clock. The arc runs from 318° to 582° (222°), leaving a
        // 96° gap centred on 270°, which is the top, where the line is drawn.
        drawArc(
            color = color,
            startAngle = 318f,
            sweepAngle = 264f,
            useCenter = false,
            topLeft = Offset(pad, pad),
            size = Size(w - sw, h - sw),
            style = Stroke(width = sw, cap = StrokeCap.Round),
        )
        // The line runs from 5% to 45% of the height down the centre, through the gap in the arc.
        drawLine(
            color = color,
            start = Offset(w / 2f, h * 0.05f),
            end = Offset(w / 2f, h * 0.45f),
            strokeWidth = sw,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun NavGlyph(
    tab: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
) {
    val color = if (selected) KuYunColors.primary else KuYunColors.textMuted
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val sw = w * 0.09f
        val style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Only 0 and 1 have their own icons; any other value, including a negative one, draws the
        // person.
        when (tab) {
            0 -> { // house
                drawPath(
                    Path().apply {
                        moveTo(w * 0.14f, h * 0.50f)
                        lineTo(w * 0.5f, h * 0.16f)
                        lineTo(w * 0.86f, h * 0.50f)
                        // moveTo starts a new subpath, so the walls are an open U that is not
                        // joined to the roof.
                        moveTo(w * 0.25f, h * 0.44f)
                        lineTo(w * 0.25f, h * 0.86f)
                        lineTo(w * 0.75f, h * 0.86f)
                        lineTo(w * 0.75f, h * 0.44f)
                    },
                    color = color,
                    style = style,
                )
            }
            1 -> { // globe
                // The circle uses the canvas centre. The oval is centred too (0.31 + 0.19 = 0.5),
                // so it reads as a meridian.
                drawCircle(color, radius = w * 0.38f, style = Stroke(sw))
                drawOval(
                    color,
                    topLeft = Offset(w * 0.31f, h * 0.12f),
                    size = Size(w * 0.38f, h * 0.76f),
                    style = Stroke(sw),
                )
                drawLine(
                    color,
                    Offset(w * 0.12f, h * 0.50f),
                    Offset(w * 0.88f, h * 0.50f),
                    strokeWidth = sw,
                    cap = StrokeCap.Round,
                )
            }
            else -> { // person
                drawCircle(color, radius = w * 0.17f, center = Offset(w * 0.5f, h * 0.31f), style = Stroke(sw))
                // Starting at 180° and sweeping 180° draws the upper half of the oval, which forms
                // the shoulders.
                drawArc(
                    color,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.18f, h * 0.53f),
                    size = Size(w * 0.64f, h * 0.42f),
                    style = Stroke(sw, cap = StrokeCap.Round),
                )
            }
        }
    }
}

@Composable
fun SignalBars(
    level: Int,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
) {
    // Values of 0 or below still light one bar in the danger colour, and values above 4 light all
    // four bars.
    val filled = level.coerceIn(1, 4)
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val gap = w * 0.14f
        // Three gaps separate the four bars. For example, w = 100 gives gap = 14 and barW = (100 −
        // 42) / 4 = 14.5.
        val barW = (w - gap * 3) / 4f
        val color = when (filled) {
            2 -> KuYunColors.gold
            3 -> KuYunColors.primary
            4 -> KuYunColors.green
            else -> KuYunColors.danger
        }
        for (i in 0 until 4) {
            // The bar heights step through 30%, 50%, 70% and 90% of the canvas height.
            val barH = h * (0.30f + i * 0.20f)
            val x = i * (barW + gap)
            val on = i < filled
            // Setting the top at h − barH keeps the bottoms of all the bars aligned.
            drawRoundRect(
                color = if (on) color else Color.White.copy(alpha = 0.14f),
                topLeft = Offset(x, h - barH),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}

@Composable
fun ChevronGlyph(
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    color: Color = KuYunColors.textMuted,
) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        drawPath(
            Path().apply {
                // The path is an open right-pointing angle with its tip at 68% width and
                // mid-height.
                moveTo(w * 0.38f, h * 0.20f)
                lineTo(w * 0.68f, h * 0.50f)
                lineTo(w * 0.38f, h * 0.80f)
            },
            color = color,
            style = Stroke(w * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
