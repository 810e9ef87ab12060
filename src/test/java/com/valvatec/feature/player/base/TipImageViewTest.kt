/*
 * Renders TipImageView into a bitmap with native graphics so that real pixels can be read. It
 * checks that the red tip dot appears only when needTip is set, and that it sits at the end corner
 * of the padded content: on the right in left-to-right layouts and on the left in right-to-left
 * ones.
 */
package com.valvatec.feature.player.base

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.valvatec.feature.player.PlayerHost
import com.valvatec.feature.player.base.widget.TipImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TipImageViewTest {
    /** A 40 px icon with 10 px side padding; the dot (4 px wide) is read at its top row. */
    private fun draw(tip: Boolean): Bitmap {
        val view = TipImageView(PlayerHost.open("f24").get())
        view.setImageDrawable(ColorDrawable(Color.WHITE))
        view.setPadding(10, 0, 10, 0)
        view.needTip = tip
        // After padding, the content spans x 10 to 30; x 28 lies within 4 px of the right content
        // edge and x 12 within 4 px of the left one.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 40, 40)
        return Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun redDotSitsAtTheTopEndCorner() {
        assertEquals(Color.WHITE, draw(tip = false).getPixel(28, 2))
        val ltr = draw(tip = true)
        assertEquals(Color.RED, ltr.getPixel(28, 2))
        assertEquals(Color.WHITE, ltr.getPixel(12, 2))

        // The qualifier switches later configurations to RTL, so the next draw, which opens a new
        // activity, lays out right to left.
        RuntimeEnvironment.setQualifiers("+ldrtl")
        val rtl = draw(tip = true)
        assertEquals(Color.RED, rtl.getPixel(12, 2))
        assertEquals(Color.WHITE, rtl.getPixel(28, 2))
    }
}
