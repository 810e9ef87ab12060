/*
 * Decorates the tab grid: each cell gets an even margin on all sides, and after the children draw,
 * a stroked rectangle is drawn over the cell whose view tag equals the tab id given at
 * construction.
 */
package com.valvatec.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.R

/** Spaces the tab grid and frames the tab that was open when the switcher was entered. */
class TabGridItemDecorator(context: Context, private val selectedTabId: String) : RecyclerView.ItemDecoration() {
    /**
     * Half the dimension goes on each side, so neighbouring cells end a full dimension apart: if
     * it were 20px, each side gets 10 and the frame's stroke is 5 wide.
     */
    private val space = context.resources.getDimensionPixelSize(R.dimen.qb_px_20) / 2
    private val frame = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = space / 2f
        color = ContextCompat.getColor(context, R.color.browser_accent)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.tag == selectedTabId) c.drawRect(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat(), frame)
        }
    }
}
