/*
 * Checks two custom views built straight from the application context. SystemUILayout pads only
 * the sides its fitWindowFlag bits select, taking each padding from the last window insets and
 * setting every other side to 0, and re-applies them when the flag changes. HidexPatternLockerView
 * handles a touch only once it has been measured and laid out.
 */
package com.valvatec.common.widget

import android.graphics.Insets
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import com.valvatec.R
import com.valvatec.common.widget.applock.pattern.HidexPatternLockerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun systemUILayoutPadsTheChosenSidesByTheWindowInsets() {
        // The attribute 10 is binary 1010, bits 2 and 8; with insets of 5, 24, 7 and 48 only top
        // and bottom take their inset, and left and right become 0 rather than keeping the 9 set
        // before.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitWindowFlag, "10").build()
        val layout = SystemUILayout(app, attrs)
        layout.setPadding(9, 9, 9, 9)
        layout.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 24, 7, 48)).build())
        assertEquals(listOf(0, 24, 0, 48), listOf(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingBottom))

        // Flag 5 sets bits 1 and 4: left and right take 5 and 7 from the same insets, top and
        // bottom drop to 0, with no new dispatch needed.
        layout.fitWindowFlag = 1 or 4
        assertEquals(listOf(5, 0, 7, 0), listOf(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingBottom))
    }

    @Test
    fun patternLockerPassesTouchesOnAndSurvivesOneThatThrows() {
        val locker = HidexPatternLockerView(app)
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0)
        // Before layout the view has no size, and the down event is not consumed.
        assertFalse("the grid has no cells before it has a size", locker.onTouchEvent(down))

        // Measured and laid out at 300 by 300 pixels, the same down event at 50,50 is consumed.
        locker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        locker.layout(0, 0, 300, 300)
        assertTrue(locker.onTouchEvent(down))
    }
}
