/*
 * Dialog for picking a custom sleep time from an hour wheel and a minute wheel. initView fills
 * both wheels, and the confirm click turns the chosen entries into milliseconds, starts
 * SleepTimer, reports the value with true to the listener and closes.
 */
package com.valvatec.feature.player.base.sleep

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valvatec.feature.player.base.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import com.valvatec.feature.player.base.widget.WheelView
import common.ScreenUtils
import common.SleepTimer
import common.ToastUtil

/**
 * @desc 自定义时间设置弹窗
 */
internal class SleepCustomDialog(context: Context, dialog: BaseDialog? = null, fullScreen: Boolean = true, private var timeSelectListener: ((Long, Boolean) -> Unit)? = null) : BaseChildDialog(context, dialog, fullScreen) {

    lateinit var hourList: MutableList<String>
    lateinit var minList: MutableList<String>

    private fun initWheelView() {
        hourList = ArrayList<String>()
        // Hours 0 to 3, zero-padded to two digits: 00 to 03.
        for (i in 0..3) {
            if (i < 10) {
                hourList.add("0$i")
            } else {
                hourList.add(i.toString())
            }
        }
        findViewById<WheelView>(R.id.wvHour).setItems(hourList)

        minList = ArrayList<String>()
        // Minutes 0 to 55 in steps of 5, giving 12 entries: 00, 05, ..., 55.
        for (i in 0..55 step 5) {
            if (i < 10) {
                minList.add("0$i")
            } else {
                minList.add(i.toString())
            }
        }

        findViewById<WheelView>(R.id.wvMin).setItems(minList)
        // Preselects index 1, which is 05 minutes, so the default choice is non-zero.
        findViewById<WheelView>(R.id.wvMin).setSelection(1)
    }


    override fun getHeight(): Int {
        return if (isPortrait()) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_sleep_custom
    }

    override fun getWidth(): Int {
        // In landscape the width is half the screen, plus 20dp on screens with density 1.5 or
        // less.
        return if (isPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else if (context.resources.displayMetrics.density <= 1.5) ScreenUtils.getScreenWidth(context) / 2 + ScreenUtils.dp2px(context, 20f) else ScreenUtils.getScreenWidth(context) / 2
    }

    override fun initEvent() {
        super.initEvent()
        findViewById<TextView>(R.id.tvTitle).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvConfim).setOnClickListener {
            // Parses the selected strings back to ints; for example, hour 01 and minute 15 give
            // 3,600,000 + 900,000 = 4,500,000 ms.
            var hour = hourList.get(findViewById<WheelView>(R.id.wvHour).getSelectedIndex()).toInt() * 60 * 60 * 1000L
            var min = minList.get(findViewById<WheelView>(R.id.wvMin).getSelectedIndex()).toInt() * 60 * 1000L
            var millis = hour + min
            // A choice of 00:00 gives 0, so nothing starts and the dialog stays open.
            if (millis > 0) {
                SleepTimer.start(millis)
                ToastUtil.show(R.string.player_ui_sleep_is_set)
                // The true flag separates this custom choice from the presets in SleepDialog,
                // which pass false.
                timeSelectListener?.invoke(millis, true)
                dismiss()
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        initWheelView()
    }


}
