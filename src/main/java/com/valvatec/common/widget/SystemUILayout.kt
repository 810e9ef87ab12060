/*
 * Turns selected system window insets into padding, with fitWindowFlag choosing which sides.
 * Insets arrive in onApplyWindowInsets and are kept in rect, so a later flag change can reapply
 * them without new insets; below API 20 the status bar height is used as the top inset instead.
 */
package com.valvatec.common.widget

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout
import com.valvatec.R.styleable
import common.util.ui.StatusBarUtil

class SystemUILayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    val rect = Rect()

    /** Bit flags choosing which insets become padding: 1 left, 2 top, 4 right, 8 bottom. */
    var fitWindowFlag: Int = 0
        set(value) {
            if (field != value) {
                field = value
                // An empty rect means no insets have been stored yet, so there is nothing to
                // apply.
                if (!this.rect.isEmpty) {
                    applyPadding()
                }
            }
        }

    public override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            this.rect.set(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            if (this.fitWindowFlag != 0) {
                applyPadding()
            }
        }
        return super.onApplyWindowInsets(insets)
    }

    private fun applyPadding() {
        val flag = fitWindowFlag
        val left: Int
        if (flag and 1 == 1) {
            left = this.rect.left
        } else {
            left = 0
        }
        // For example flag 10 (2 | 8) pads top and bottom with their insets and sets left and
        // right padding to 0.
        val top = if (flag and 2 == 2) this.rect.top else 0
        val right = if (flag and 4 == 4) this.rect.right else 0
        val bottom = if (flag and 8 == 8) this.rect.bottom else 0
        setPadding(left, top, right, bottom)
    }

    init {
        val array = context.obtainStyledAttributes(attrs, styleable.SystemUILayout)
        // Assigning through the setter here does not pad yet, because rect is still empty at this
        // point.
        fitWindowFlag = array.getInteger(styleable.SystemUILayout_fitWindowFlag, fitWindowFlag)
        array.recycle()
        if (fitWindowFlag != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // Below API 20 the status bar height serves as the top inset
            this.rect.set(0, StatusBarUtil.getStatusBarHeight(resources), 0, 0)
            applyPadding()
        }
    }
}
