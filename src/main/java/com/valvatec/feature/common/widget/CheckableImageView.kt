/*
 * An image view with a checked state that drawables can react to through state_checked. A click
 * toggles it only while a listener is set, and every setChecked call refreshes the drawable state
 * and notifies any listener.
 */
package com.valvatec.feature.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle), Checkable {
    private var mChecked = false
    private var mCheckChangedListener: ((view: CheckableImageView, checked: Boolean) -> Unit)? =
        null
    private val checkedStateSet = intArrayOf(android.R.attr.state_checked)

    public override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so state_checked can be merged into the returned array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, checkedStateSet)
        }
        return drawableState
    }

    override fun performClick(): Boolean {
        // With no listener, the click passes through without changing the check state.
        if (mCheckChangedListener != null) {
            toggle()
        }
        return super.performClick()
    }

    override fun isChecked(): Boolean {
        return mChecked
    }

    override fun setChecked(checked: Boolean) {
        mChecked = checked
        refreshDrawableState()
        // Fires even when the value is unchanged, including calls made from toggle.
        mCheckChangedListener?.invoke(this, mChecked)
    }

    /**
     * Sets the check listener; the view is clickable only while a listener is set.
     */
    fun setOnCheckChangedListener(callback: ((view: CheckableImageView, checked: Boolean) -> Unit)? = null) {
        this.mCheckChangedListener = callback
        isClickable = callback != null
    }

    override fun toggle() {
        isChecked = !mChecked
    }
}
