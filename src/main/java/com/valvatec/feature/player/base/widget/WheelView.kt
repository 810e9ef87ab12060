/*
 * NumberPicker used as a text list: item i is shown at value i, so the selected index is the
 * picker's value.
 */
package com.valvatec.feature.player.base.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** A scrolling wheel of texts; one is selected. */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    init {
        // Keeps the inner text field from taking focus, so the wheel cannot be typed into.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    fun setItems(items: List<String>) {
        // Cleared first so the old labels are not looked up against the new range, which may be
        // longer.
        displayedValues = null
        minValue = 0
        maxValue = (items.size - 1).coerceAtLeast(0)
        displayedValues = items.toTypedArray()
        wrapSelectorWheel = false
    }

    fun setSelection(index: Int) {
        value = index
    }

    fun getSelectedIndex() = value
}
