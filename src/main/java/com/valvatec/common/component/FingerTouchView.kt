/*
 * Draws a looping tap hint: a palm slides toward a fixed touch point, presses in by shrinking, and
 * sends out expanding, fading rings there before sliding back. Styled attributes set sizes and
 * colors in init, which also fixes the measured size. A 4-second ValueAnimator changes bounds,
 * inset, circleRadius and ringColor and then invalidates, and onDraw only reads them under a
 * rotation. Attaching or becoming visible restarts the animation, and detaching or hiding cancels
 * it.
 */
package com.valvatec.common.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.withRotation
import com.pelvobex.cal.privacy.R
import com.valvatec.R.styleable

/**
 * 手指触控View
 */
class FingerTouchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var isRtl = false
    /**
     * The touch ring is centred at (baseOffset, baseOffset); the hand's starting position is this
     * plus offsetX and offsetY.
     */
    private var baseOffset = resources.getDimensionPixelSize(R.dimen.qb_px_20).toFloat()
    private var offsetX = resources.getDimensionPixelSize(R.dimen.qb_px_40)
    private var offsetY = resources.getDimensionPixelSize(R.dimen.qb_px_40)
    private var color = Color.parseColor("#00FFFFFF")
    private val paint: Paint = Paint()
    private var degree = 0F

    val handDrawable = ContextCompat.getDrawable(context, R.drawable.ic_palm)!!
    /**
     * Later code only moves this rect, so width() stays the palm's intrinsic width, which the
     * inset scaling uses.
     */
    private val bounds = Rect(0, 0, handDrawable.intrinsicWidth, handDrawable.intrinsicHeight)

    private var ringColor = 0
    private var circleRadius = 0F
    private var inset = 0
    private val viewWidth: Int
    private val viewHeight: Int

    init {
        val typedArray = context.obtainStyledAttributes(attrs, styleable.FingerTouchView,
            defStyleAttr, 0)
        typedArray.apply {
            getDimensionPixelSize(styleable.FingerTouchView_fingerX, offsetX).let { offsetX = it }
            getDimensionPixelSize(styleable.FingerTouchView_fingerY, offsetY).let { offsetY = it }
            getDimension(styleable.FingerTouchView_fingerOffset, baseOffset).let { baseOffset = it }
            getColor(styleable.FingerTouchView_fingerColor, color).let { color = it }
            getFloat(styleable.FingerTouchView_fingerRotation, degree).let { degree = it }
            recycle()
        }
        // With a 48px palm, offsets of 40 and a base of 20, bounds become (60,60)-(108,108) and
        // the view measures 108 by 108.
        bounds.offset((offsetX + baseOffset).toInt(), (offsetY + baseOffset).toInt())
        viewWidth = bounds.right
        viewHeight = bounds.bottom
    }

    private var animator: ValueAnimator? = null
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // In RTL a quarter turn is added to the configured degree, and the rotation pivots on the
        // view centre.
        canvas.withRotation(
            degree + if (isRtl) 90 else 0, width / 2F, height / 2F
        ) {
            paint.color = ringColor
            drawCircle(baseOffset, baseOffset, circleRadius, paint)
            // Shrinks the hand by inset on each side. The animator already moved bounds left and
            // up by inset, so the left and top edges follow only the slide.
            handDrawable.setBounds(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
            handDrawable.draw(this)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // layoutDirection exists only from API 17, so older versions count as LTR.
        isRtl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && layoutDirection == LAYOUT_DIRECTION_RTL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's specs and reports the size fixed in init.
        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Changes in an ancestor's visibility are skipped here.
        if (changedView == this) handleVisibility(visibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        handleVisibility(visibility)
    }

    fun setDegree(degree: Float) {
        this.degree = degree
        invalidate()
    }

    fun stopAnimation() {
        if (animator?.isRunning == true) animator?.cancel()
    }

    fun startAnimation() {
        stopAnimation()
        // The animated value equals the elapsed milliseconds in each 4000 ms cycle, and the phases
        // below are keyed to those times.
        animator = ValueAnimator.ofInt(0, 4000).apply {
            duration = 4000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener {
                var progress: Float
                val tempValue = it.animatedValue as Int
                // 切换缩放
                progress = if (tempValue > 2000) {
                    // Press progress is 0 until 900 ms, rises to 1 at 1250 ms, holds, then falls
                    // to 0 between 2750 and 3100 ms; at 1075 ms it is 0.5.
                    1 - (2750.coerceAtLeast(tempValue).coerceAtMost(3100) - 2750) / 350F
                } else (900.coerceAtLeast(tempValue).coerceAtMost(1250) - 900) / 350F
                // The division is integer, so a 48px palm gives 4px per side at full press.
                inset = (bounds.width() / 10 * progress).toInt()
                // 切换位置偏移
                progress = if (tempValue > 2000) {
                    (3100.coerceAtLeast(tempValue).coerceAtMost(4000) - 3100) / 900F
                } else 1 - 900.coerceAtMost(tempValue) / 900F
                // Position progress falls from 1 to 0 over the first 900 ms as the hand slides in,
                // and rises from 0 to 1 between 3100 and 4000 ms as it slides back.
                bounds.offsetTo((baseOffset + offsetX * progress - inset).toInt(), (baseOffset + offsetY * progress - inset).toInt())
                // 切换圆环颜色
                progress = ((1250.coerceAtLeast(tempValue).coerceAtMost(2750) - 1250) % 500) / 500F
                circleRadius = baseOffset * progress
                // shl runs before or because infix calls evaluate left to right, so progress 0.5
                // puts alpha 127 over the RGB of color.
                ringColor = (255 * (1 - progress)).toInt() shl 24 or color
                invalidate()
            }
            start()
        }
    }

    /**
     * Any state other than visible cancels the animation, and returning to visible restarts it
     * from the first frame.
     */
    fun handleVisibility(visibility: Int) {
        if (visibility == View.VISIBLE) startAnimation() else stopAnimation()
    }
}
