/*
 * Float setters that slide and turn this layout like a cube face, or fade it in. Sizes are fixed
 * on first use, falling back to the screen size while the layout is unmeasured.
 */
package com.valvatec.feature.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AnimatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    private val animWidth: Int by lazy {
        if (width == 0) resources.displayMetrics.widthPixels else width
    }
    private val animHeight: Int by lazy {
        if (height == 0) resources.displayMetrics.heightPixels else height
    }

    fun setCubeLeft(value: Float) {
        // For value -1 the layout moves one width left and turns -30 degrees about its right edge;
        // 0 leaves it in place.
        translationX = animWidth * value
        rotationY = 30 * value
        pivotX = animWidth.toFloat()
        pivotY = animHeight / 2f
    }

    fun setCubeRight(value: Float) {
        translationX = animWidth * value
        rotationY = 30 * value
        pivotX = 0f
        pivotY = animHeight / 2f
    }

    fun setFadeTrans(value: Float) {
        alpha = value
        // Value 0 gives transparent and a tenth of the height lower; 1 gives opaque with no
        // offset.
        translationY = animHeight / 10f * (1 - value)
    }
}
