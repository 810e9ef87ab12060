/*
 * Splits itself into a 3×3 grid once sized; touch-down clears the picks, each touched cell joins
 * them once in order, and picked cells draw blue.
 */
package com.github.ihsg.patternlocker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Stand-in for PatternLocker's PatternLockerView (no registry serves it): a 3×3 grid whose cells a
 * finger selects, in order, as it moves over them. Its cells exist once it has a size.
 */
open class PatternLockerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private lateinit var cells: List<Rect>
    private val selected = mutableListOf<Int>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cells = (0 until 9).map { Rect(it % 3 * w / 3, it / 3 * h / 3, (it % 3 + 1) * w / 3, (it / 3 + 1) * h / 3) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) selected.clear()
        val cell = cells.indexOfFirst { it.contains(event.x.toInt(), event.y.toInt()) }
        if (cell >= 0 && cell !in selected) {
            selected += cell
            invalidate()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (!::cells.isInitialized) return
        cells.forEachIndexed { i, r ->
            paint.color = if (i in selected) Color.rgb(0x1E, 0x88, 0xE5) else Color.GRAY
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), minOf(r.width(), r.height()) / 6f, paint)
        }
    }
}
