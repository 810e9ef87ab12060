/*
 * Shows one check-in day as a card with a day label, a reward line and a mask shown once the day
 * is checked. Values read from XML in init reach the child views in onFinishInflate; bind and
 * setChecked later update those views directly, and setChecked can fade the mask in before passing
 * the bound credits to a callback.
 */
package com.valvatec.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.pelvobex.cal.privacy.R
import com.valvatec.R.id
import com.valvatec.R.styleable

class CheckInItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    private var dayLabel: String
    private var rewardLabel: String
    private var isChecked: Boolean = false
    private var credits: Int = 0
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The child views used here and in bind and setChecked exist only after this inflate into
        // the FrameLayout itself.
        View.inflate(getContext(), R.layout.layout_check_in_item, this)
        findViewById<TextView>(R.id.day_text).text = dayLabel
        findViewById<TextView>(R.id.reward_text).text = rewardLabel
        findViewById<CardView>(R.id.receive_mask).visibility =
            if (this.isChecked) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layout_content).isEnabled = !isChecked
    }

    /**
     * 设置签到条目已签到
     * @param endAction 签到动画结束后，可选择执行后续任务
     */
    fun setChecked(endAction: ((Int) -> Unit)? = null) {
        isChecked = true
        findViewById<CardView>(R.id.receive_mask).visibility =
            if (this.isChecked) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layout_content).isEnabled = !isChecked
        // Without a callback the mask appears at once; with one it first restarts from transparent
        // and fades to opaque over 400 ms.
        endAction?.let {
            with(findViewById<CardView>(R.id.receive_mask)) {
                alpha = 0.0f
            }
            findViewById<CardView>(R.id.receive_mask).animate().alpha(1.0f).setDuration(400).withEndAction(
                CheckInItemView.AnimationEndAction(it, this)
            ).start()
        }
    }

    fun bind(dayText: String, credits: Int) {
        this.dayLabel = dayText
        this.credits = credits
        findViewById<TextView>(R.id.day_text).text = dayText
        // For example bind("Day 3", 20) fills the credits_add string with "20"; rewardLabel itself
        // is not updated here.
        findViewById<TextView>(R.id.reward_text).text =
            context.getString(R.string.credits_add, credits.toString())
    }

    init {
        val layout = context.obtainStyledAttributes(
            attrs,
            styleable.CheckInItemView
        )
        // A missing string falls back to empty.
        this.dayLabel = layout.getString(styleable.CheckInItemView_checkInDay) ?: ""
        this.rewardLabel = layout.getString(styleable.CheckInItemView_checkInReward) ?: ""
        this.isChecked = layout.getBoolean(styleable.CheckInItemView_checkInDone, false)
        layout.recycle()
    }

    /**
     * Reads credits when the fade ends, not when it starts, so a bind made during the 400 ms
     * changes the value passed to the callback.
     */
    class AnimationEndAction(private val callback: (Int) -> Unit, private val view: CheckInItemView) : Runnable {
        override fun run() {
            callback(view.credits)
        }
    }
}
