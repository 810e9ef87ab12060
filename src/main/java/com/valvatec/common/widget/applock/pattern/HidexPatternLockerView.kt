/*
 * Wraps the library's pattern-lock view so that any exception thrown while it handles a touch is
 * printed and the touch is reported as unhandled, rather than escaping from touch dispatch.
 */
package com.valvatec.common.widget.applock.pattern

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.github.ihsg.patternlocker.PatternLockerView

class HidexPatternLockerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PatternLockerView(context, attrs, defStyleAttr) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(event)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
