/*
 * Playback-error dialog that reports an impression when it is built and offers two buttons, got it
 * and feedback. Each button dismisses the dialog and reports its own act value to analytics. The
 * dismiss listener then decides which callback runs: the feedback path fires only
 * feedbackListener, and any other dismissal fires cancelListener.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseDialog
import common.AnalyticsEvent

/**
 * 播放错误的弹框
 */
class PlayErrorDialog(context: Context, var cancelListener: () -> Unit,
                      var feedbackListener: () -> Unit) : BaseDialog(context) {
  override fun getLayoutId(): Int {
    return R.layout.dialog_play_error;
  }

  override fun getWidth(): Int {
    return context.resources.getDimensionPixelOffset(R.dimen.qb_px_310)
  }

  /**
   * Must be set before dismiss() in the feedback handler, so the dismiss listener sees it and
   * skips cancelListener.
   */
  var isGoFeedback = false;
  override fun initView(savedInstanceState: Bundle?) {
    AnalyticsEvent.create("playback_error")
        .put("act", "imp")
        .report()
    findViewById<TextView>(R.id.tvGotIt).setOnClickListener(
        object : View.OnClickListener {
          override fun onClick(view: View?) {
            dismiss()
            AnalyticsEvent.create("playback_error")
                .put("act", "gotit")
                .report()
          }
        }
    )
    findViewById<TextView>(R.id.tvFeedback).setOnClickListener(
        object : View.OnClickListener {
          override fun onClick(view: View?) {
            isGoFeedback = true
            dismiss()
            feedbackListener()
            AnalyticsEvent.create("playback_error")
                .put("act", "feedback")
                .report()
          }
        }
    )

    // Registered here rather than in the button handlers, so back or outside dismissals also reach
    // cancelListener.
    setOnDismissListener {
      if (!isGoFeedback) {
        cancelListener()
      }
    }
  }
}
