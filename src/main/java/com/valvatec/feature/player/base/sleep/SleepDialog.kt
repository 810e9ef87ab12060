/*
 * Sleep-timer menu offering four presets, a run-to-end option, a custom entry and a turn-off
 * action. initView binds the views and wires the clicks. The presets and to-end share onClick,
 * which starts SleepTimer and reports the duration with false. Turn-off cancels the timer and
 * reports 0. Custom opens SleepCustomDialog with this dialog as its parent, so a back press there
 * reshows this one.
 */
package com.valvatec.feature.player.base.sleep

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valvatec.feature.player.base.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import common.ColorResolver
import common.SleepTimer
import common.ScreenUtils
import common.ToastUtil

/**
 * @desc 定时关闭弹窗
 */
internal class SleepDialog(context: Context, dialog: BaseDialog? = null, fullScreen: Boolean = true, private var leftTimeListener: (() -> Long)? = null, private var timeSelectListener: ((Long, Boolean) -> Unit)? = null) : BaseChildDialog(context, dialog, fullScreen),
        View.OnClickListener {

    private var ivBack: ImageView? = null
    private var tvMin15: TextView? = null
    private var tvMin30: TextView? = null
    private var tvMin45: TextView? = null
    private var tvMin60: TextView? = null
    private var tvToEnd: TextView? = null
    private var tvCustom: TextView? = null
    private var tvTurnOff: TextView? = null


    override fun getHeight(): Int {
        return if (isPortrait()) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_sleep
    }

    override fun getWidth(): Int {
        // Landscape width is 280dp on density 1.5 or less, otherwise 256dp.
        return if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else if (context.resources.displayMetrics.density <= 1.5) ScreenUtils.dp2px(context, 280f) else ScreenUtils.dp2px(context, 256f)
    }

    override fun initView(savedInstanceState: Bundle?) {
        ivBack = findViewById(R.id.ivBack)
        tvTurnOff = findViewById(R.id.tvTurnOff)
        tvMin15 = findViewById(R.id.tvMin15)
        tvMin30 = findViewById(R.id.tvMin30)
        tvMin45 = findViewById(R.id.tvMin45)
        tvMin60 = findViewById(R.id.tvMin60)
        tvToEnd = findViewById(R.id.tvToEnd)
        tvCustom = findViewById(R.id.tvCustom)

        // Highlights turn-off in the primary colour when no timer is running.
        if (!SleepTimer.isRunning()) {
            tvTurnOff?.setTextColor(ColorResolver.getColor(context, R.color.colorPrimary))
        }

        ivBack?.setOnClickListener {
            onBackPressed()
        }
        tvTurnOff?.setOnClickListener {
            SleepTimer.cancel()
            // Reporting 0 and false tells the listener that the timer is off.
            timeSelectListener?.invoke(0, false)
            dismiss()
        }
        tvCustom?.setOnClickListener {
            // Passes the listener through so a custom time reaches the same host; this dialog is
            // dismissed here and reshown by the child's back press.
            SleepCustomDialog(context, this, fullScreen, timeSelectListener).show()
            dismiss()
        }
        tvMin15?.setOnClickListener(this)
        tvMin30?.setOnClickListener(this)
        tvMin45?.setOnClickListener(this)
        tvMin60?.setOnClickListener(this)
        tvToEnd?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Stays 0 for an unknown or null view.
        var millis: Long = 0
        when (v?.id) {
           // Presets are written as 3 × 5, 10, 15 and 20 minutes, giving 15, 30, 45 and 60
           // minutes; for example, 3 * 5 * 60 * 1000 = 900,000 ms.
           R.id.tvMin15 -> millis = 3 * 5 * 60 * 1000L
           R.id.tvMin30 -> millis = 3 * 10 * 60 * 1000L
           R.id.tvMin45 -> millis = 3 * 15 * 60 * 1000L
           R.id.tvMin60 -> millis = 3 * 20 * 60 * 1000L
           // The time left of the current track, as the host tells it.
           R.id.tvToEnd -> millis = leftTimeListener?.invoke() ?: 0
        }
        // With no duration (no time left, or no host to tell it) millis stays 0, so nothing starts
        // and the dialog stays open.
        if (millis > 0) {
            SleepTimer.start(millis)
            ToastUtil.show(R.string.player_ui_sleep_is_set)
            // The false flag marks a preset or to-end choice, unlike the custom dialog's true.
            timeSelectListener?.invoke(millis, false)
            dismiss()
        }
    }


}
