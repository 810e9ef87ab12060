/*
 * Prompt dialog that urges the user to go download. When the view is set up, it fills the title,
 * message and positive button text from string resources. The positive button reuses the shared
 * DownloadClickListener, so a tap hands off to the download service.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.player.ui.R
import com.valvatec.feature.player.base.dialog.BaseDialog

/**
 * @Describe 引导去下载的弹框
 */
 class GoDownloadDialog(context: Context) : BaseDialog(context) {
  override fun getLayoutId(): Int {
    return R.layout.dialog_go_download
  }

  override fun initView(savedInstanceState: Bundle?) {
    findViewById<TextView>(R.id.tvTitle).text=context.getString(R.string.video_tips)
    findViewById<TextView>(R.id.tvContent).text=context.getString(R.string.video_tip_go_download)
    findViewById<TextView>(R.id.tvPositive).text=context.getString(R.string.video_go_download)
    findViewById<TextView>(R.id.tvPositive).setOnClickListener(DownloadClickListener.instance)
  }
}
