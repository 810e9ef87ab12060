/*
 * Child dialog for choosing hardware or software video decoding, with the choice stored through a
 * presenter created for this dialog. On setup it checks the radio button that matches the
 * presenter's current decoder type. It then listens for changes, writes the new type back and
 * reports the choice to analytics. In portrait it spans the width and wraps its height. In
 * landscape it fills the height and uses a fixed dp width.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseChildDialog
import com.valvatec.feature.player.base.dialog.BaseDialog
import common.AnalyticsEvent
import z1.DecoderContract
import z1.DecoderPresenters
import common.ScreenUtils

/**
 * @Describe 设置解码弹窗
 */
class VideoDecoderDialog(context: Context, dialog: BaseDialog) :
  BaseChildDialog(context, dialog) {

  private var mPresenter: DecoderContract.Presenter = DecoderPresenters.create()

  override fun getHeight(): Int {
    return if (isPortrait()) {
      ViewGroup.LayoutParams.WRAP_CONTENT
    } else {
      ViewGroup.LayoutParams.MATCH_PARENT
    }
  }

  override fun getLayoutId(): Int = R.layout.dialog_decoder

  override fun getWidth(): Int {
    return if (isPortrait()) {
      ViewGroup.LayoutParams.MATCH_PARENT
    } else {
      // Screens at density 1.5 or lower get the wider 280dp panel; denser screens get 256dp.
      if (context.resources.displayMetrics.density <= 1.5) {
        ScreenUtils.dp2px(context, 280f)
      } else {
        ScreenUtils.dp2px(context, 256f)
      }
    }
  }

  override fun initEvent() {
    findViewById<ImageView>(R.id.ivBack).setOnClickListener {
      onBackPressed()
    }
  }

  override fun initView(savedInstanceState: Bundle?) {
    // 2 为硬解，1 为软解
    if (mPresenter.getDecoderType() == 2) {
      findViewById<RadioButton>(R.id.rbHW).isChecked = true
      findViewById<RadioButton>(R.id.rbSW).isChecked = false
    } else {
      findViewById<RadioButton>(R.id.rbHW).isChecked = false
      findViewById<RadioButton>(R.id.rbSW).isChecked = true
    }

    findViewById<RadioGroup>(R.id.radioGroup)
      .setOnCheckedChangeListener({ _, i ->
        var action = 1
        if (i == R.id.rbHW) {
          mPresenter.setDecoderType(2)
        } else if (i == R.id.rbSW) {
          mPresenter.setDecoderType(1)
          action = 2
        }
        AnalyticsEvent.create("play_action")
          .put("type", "video")
          .put("from", "video_play")
          .put("act", "decoder")
          .put("state", "${action}")
          .report()
      })
  }
}
