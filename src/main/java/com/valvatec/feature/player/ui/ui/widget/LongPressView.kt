package com.valvatec.feature.player.ui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * A step button that repeats while held. Each step is reported with an action code: ACTION_DOWN for
 * the press, ACTION_MOVE for each repeat while held, and ACTION_CANCEL for the last step when a held
 * press ends, so a listener can act once at the start and once at the end.
 */
class LongPressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var listener: ((Int) -> Unit)? = null
    private var repeated = false
    private val repeat = object : Runnable {
        override fun run() {
            repeated = true
            listener?.invoke(MotionEvent.ACTION_MOVE)
            postDelayed(this, REPEAT_MS)
        }
    }

    init {
        isClickable = true
    }

    fun setOnActionListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                repeated = false
                isPressed = true
                listener?.invoke(MotionEvent.ACTION_DOWN)
                postDelayed(repeat, HOLD_MS)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                removeCallbacks(repeat)
                if (repeated) listener?.invoke(MotionEvent.ACTION_CANCEL)
            }
        }
        return true
    }

    private companion object {
        const val HOLD_MS = 500L
        const val REPEAT_MS = 100L
    }
}
