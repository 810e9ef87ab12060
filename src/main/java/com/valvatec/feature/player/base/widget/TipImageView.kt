/*
 * An image view that can draw a small red dot over a top corner of its drawable. Setting needTip
 * triggers a redraw, and onDraw paints the dot in the image's own coordinate space after the
 * normal image drawing.
 */
package com.valvatec.feature.player.base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import common.LayoutDirections
import common.ScreenUtils
import kotlin.properties.Delegates

class TipImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Applied before the image matrix, so they shift the dot in unscaled view pixels: right moves
     * it left, top moves it down.
     */
    var tipPaddingRight: Int = 0
    var tipPaddingTop: Int = 0

    private var mTipPaint = Paint()
    /**
     * Dot diameter; radius and inset from the corner are half of it.
     */
    private var mTipWidth = ScreenUtils.dp2px(context, 4F)

    // Redraw only when the tip visibility actually changes
    var needTip: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            postInvalidate()
        }
    }

    init {
        mTipPaint.isAntiAlias = true
        mTipPaint.color = 0xFFFF0000.toInt()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (needTip) {
            // save and restore keep the translate and matrix from affecting later drawing on this
            // canvas.
            canvas?.save()
            canvas?.translate(
                paddingLeft.toFloat() - tipPaddingRight,
                (paddingTop + tipPaddingTop).toFloat()
            )
            // Drawn through imageMatrix, so the dot follows the image's scale and position.
            canvas?.concat(imageMatrix)
            // In RTL the dot sits inside the top-left corner; otherwise inside the top-right corner.
            if (LayoutDirections.isRtl(context)) {
                // With mTipWidth 8, the centre is (left+4, top+4) and the radius is 4, so the dot
                // touches both edges of the drawable bounds.
                canvas?.drawCircle(
                    (drawable.bounds.left + mTipWidth / 2).toFloat(),
                    (drawable.bounds.top + mTipWidth / 2).toFloat(),
                    (mTipWidth / 2).toFloat(),
                    mTipPaint
                )
            } else {
                canvas?.drawCircle(
                    (drawable.bounds.right - mTipWidth / 2).toFloat(),
                    (drawable.bounds.top + mTipWidth / 2).toFloat(),
                    (mTipWidth / 2).toFloat(),
                    mTipPaint
                )
            }
            canvas?.restore()
        }
    }
}
