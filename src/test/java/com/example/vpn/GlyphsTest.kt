/*
 * Renders PowerGlyph alone on a black background and samples two pixels, to check that its arc is
 * closed at the bottom and open at the top.
 */
package com.example.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.example.vpn.ui.PowerGlyph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Robolectric rasterize real pixels, so view.draw fills the bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlyphsTest : AppTestBase() {
    @Test fun powerGlyphArcIsOpenAtTheTop() {
        launch()
        scenario.onActivity { it.setContent { PowerGlyph(Modifier.background(Color.Black), color = Color.White) } }
        frame()
        scenario.onActivity { activity ->
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            // The test takes the glyph to be 56 dp square and converts that to pixels.
            val size = (56 * activity.resources.displayMetrics.density).toInt()
            val pixels = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(pixels))
            // At density 1 the size is 56 px and the stroke about 4.8 px, so the probes fall at
            // (28, 53) and (18, 3).
            val stroke = size * 0.085f
            // The arc closes at the bottom centre; at the top, a third of the way in, its gap
            // leaves the background.
            assertNotEquals(Color.Black.toArgb(), pixels.getPixel(size / 2, (size - stroke / 2).toInt()))
            assertEquals(Color.Black.toArgb(), pixels.getPixel(size / 3, (stroke / 2).toInt() + 1))
        }
    }
}
